/*
 * Answers whether a package name belongs to a fixed set of package names filled in the
 * constructor. Each instance builds its own copy of the set, and nothing can add or remove names
 * afterwards. Lookup is an exact match against the HashSet.
 */
package com.calneno.android.settings;

import java.util.HashSet;
import java.util.Set;

public class ProtectedPackages
{
    /**
     * Private and never changed after the constructor, so each instance holds the same 28 distinct
     * names.
     */
    private Set<String> packages = new HashSet<>();

    public ProtectedPackages()
    {
        packages.add("com.google.android.apps.walletnfcrel");
        packages.add("com.google.android.calculator");
        packages.add("com.google.android.calendar");
        packages.add("com.android.providers.calendar");
        packages.add("com.android.calllogbackup");
        packages.add("com.google.android.GoogleCamera");
        packages.add("com.google.android.apps.cloudprint");
        packages.add("com.google.android.apps.enterprise.dmagent");
        packages.add("com.google.android.syncadapters.contacts");
        packages.add("com.google.android.apps.inputmethod.hindi");
        packages.add("com.google.android.inputmethod.japanese");
        packages.add("com.google.android.inputmethod.korean");
        packages.add("com.google.android.inputmethod.pinyin");
        packages.add("com.google.android.onetimeinitializer");
        packages.add("com.google.android.partnersetup");
        packages.add("com.google.android.apps.books");
        packages.add("com.google.android.videos");
        packages.add("com.google.android.music");
        packages.add("com.google.android.apps.helprtc");
        packages.add("com.google.vr.vrcore");
        packages.add("com.google.android.apps.plus");
        packages.add("com.google.android.talk");
        packages.add("com.google.android.feedback");
        packages.add("com.android.musicfx");
        packages.add("com.android.hotwordenrollment");
        packages.add("com.google.android.apps.tycho");
        packages.add("com.google.android.tag");
        packages.add("com.google.android.marvin.talkback");
    }

    public boolean isProtected(String packageName)
    {
        // Matching is exact and case-sensitive, so a name that differs only in case returns false,
        // as does null.
        return packages.contains(packageName);
    }
}
