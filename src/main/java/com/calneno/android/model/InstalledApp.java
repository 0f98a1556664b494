package com.calneno.android.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.calneno.android.impl.CacheManager;
import com.calneno.android.impl.PackageUtils;
import com.calneno.android.util.SizeFormatter;

import java.lang.reflect.Field;

/**
 * List entry for one installed application. The label is read when the entry is built, and the
 * icon and size are filled in later.
 */
public class InstalledApp
{
    public String label;
    public String packageName;
    public Drawable icon; // lazy loading
    public boolean system;
    public ApplicationInfo info;
    public boolean enabled;
    public String formattedSize;
    public boolean selected;
    public long cacheSize;
    public long appSize; // lazy loading
    public String sizeText;

    static {
        new CacheManager.Callback() {};
        new CacheManager.Callback() {};
    }

    public InstalledApp(PackageManager pm, Field enabledBits, ApplicationInfo info)
    {
        this.info = info;
        // -1 marks a value not yet loaded. loadSize relies on it to fill appSize only once.
        cacheSize = -1;
        appSize = -1;
        packageName = info.packageName;
        system = PackageUtils.isSystemApp(info);
        selected = false;
        pm.getLaunchIntentForPackage(packageName);
        sizeText = "Calculating..";
        // The label is loaded eagerly here, and the icon later through loadIcon.
        loadLabel(pm);
        checkEnabled(enabledBits, info);
    }

   
    public void loadIcon(Context context, PackageManager pm)
    { 
        icon = (icon == null ) ? info.loadIcon(pm) : icon; 
    }

    public void loadSize( PackageManager pm )
    {
        if( appSize == -1 ) {
            appSize = PackageUtils.getInstallTime( pm, packageName );
            formattedSize = SizeFormatter.format( appSize );
         
        }
    }

    
    public void checkEnabled( Field enabledBits, ApplicationInfo info )
    {
        // With no reflected field, enabled keeps its default of false.
        if( enabledBits != null ) {
            try {
                int value = (int) enabledBits.get( info );
                // A value for which isStatusFour is true marks the app disabled. Otherwise the
                // ApplicationInfo flag decides.
                enabled = ! PackageUtils.isStatusFour( value );
                if( enabled ) {
                    enabled = info.enabled;
                }
            } catch ( IllegalAccessException e ) { }
        }
    }

    public void loadLabel( PackageManager pm )
    {
        // Loaded once, so later calls keep the first label. If no label comes back, the package
        // name is used instead.
        if ( label == null ) {
            CharSequence loadedLabel = info.loadLabel(pm);
            label = loadedLabel != null ? loadedLabel.toString() : info.packageName;
        }
    }

}
