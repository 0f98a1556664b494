/*
 * Extracts an app's label and icon paths from an APK file without installing it. It reads both
 * resources.arsc and the manifest from the zip, then scans the first package chunk of the resource
 * table for the given label and icon ids. Matches fill an ApkInfo with the default label, a
 * locale-matched label and icon paths keyed by density. A zero label id makes the manifest supply
 * the label. Any exception is swallowed and the partly filled ApkInfo is returned. Null comes back
 * only for an empty chunk list or a first chunk that is not a package.
 */
package com.calneno.android.util;

import android.text.TextUtils;

import com.google.common.collect.Lists;

import com.calneno.android.impl.xml.chunk.ArscParser;
import com.calneno.android.impl.xml.chunk.EntryHeader;
import com.calneno.android.impl.xml.chunk.PackageChunk;
import com.calneno.android.impl.xml.chunk.ResourceChunk;
import com.calneno.android.impl.xml.chunk.ResourceData;
import com.calneno.android.impl.xml.chunk.ResourceEntry;
import com.calneno.android.impl.xml.chunk.ResourceType;
import com.calneno.android.impl.xml.chunk.ResourceValue;
import com.calneno.android.impl.xml.chunk.StringPool;
import com.calneno.android.util.apk.ApkInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * APK information reader.
 */
public class ApkInfoReader {

    public static ApkInfo parseApkInfo(String path, String packageName, int labelRes, int iconRes,
                                       byte[] language, byte[] region) {

        ApkInfo info = new ApkInfo();
        try {
            String[] entryNames = {"resources.arsc", "AndroidManifest.xml"};
            // readZipEntries throws when either entry is absent, so an APK without a manifest
            // yields an empty ApkInfo even when the label would come from resources.
            Map<String, byte[]> entries = FileUtils.readZipEntries(path, Arrays.asList(entryNames));
            byte[] arscData = entries.get(entryNames[0]);

            List<ResourceChunk> chunks = new ArscParser(arscData).parse();
            if (chunks.isEmpty()) return null;

            if (!(chunks.get(0) instanceof PackageChunk)) return null;

            PackageChunk chunk = (PackageChunk) chunks.get(0);
            Collection<ResourceType> types = chunk.getTypes();
            StringPool pool = chunk.getStringPool();

            // A resource id packs the type in bits 16-23 and the entry in the low 16 bits. For
            // example, 0x7f0b0012 gives type 0x0b and entry 0x0012; the top byte is ignored.
            int labelTypeId = (labelRes >> 16) & 0x000000ff;
            int labelEntryId = labelRes & 0x0000ffff;
            int iconTypeId = (iconRes >> 16) & 0x000000ff;
            int iconEntryId = iconRes & 0x0000ffff;

            for (ResourceType type : types) {
                // Only types whose name equals packageName are scanned.
                if (!TextUtils.equals(packageName, type.getName())) continue;

                for (ResourceEntry spec : type.getEntries()) {
                    if (spec.getId() != labelTypeId && spec.getId() != iconTypeId) continue;

                    for (ResourceValue val : Lists.newArrayList(type.getValues(spec.getKey()))) {
                        EntryHeader entry = val.getHeader();

                        // Only non-default label entries go through the locale check below. Default
                        // ones always pass.
                        if (spec.getId() == labelTypeId && !entry.isDefault()) {
                            // Either half of the locale is enough to match. An entry whose region
                            // equals region passes even if its language differs.
                            boolean localeMatches = Arrays.equals(entry.getLanguage(), language) ||
                                    Arrays.equals(entry.getRegion(), region);
                            if (!localeMatches) continue;
                        }

                        if (spec.getId() == iconTypeId && entry.getDensity() == 0xfffe) continue;

                        // Config values are keyed by entry id, which is compared with the entry
                        // half of the resource id.
                        for (Map.Entry<Integer, ResourceValue.ConfigValue> e : val.getConfigValues().entrySet()) {
                            ResourceValue.ConfigValue value = e.getValue();
                            ResourceData resource = value.getData();

                            // For the matching label entry, the default config sets the label and
                            // any other config sets the localized label. Later matches overwrite
                            // earlier ones.
                            if (spec.getId() == labelTypeId && e.getKey() == labelEntryId) {
                                if (entry.isDefault()) {
                                    info.label = pool.getString(resource.getStringIndex());
                                } else {
                                    info.localizedLabel = pool.getString(resource.getStringIndex());
                                }
                            }

                            if (spec.getId() == iconTypeId && e.getKey() == iconEntryId) {
                                // When two matching configs share a density, only the later path
                                // is kept.
                                info.iconPaths.put(entry.getDensity(), pool.getString(resource.getStringIndex()));
                            }
                        }
                    }
                }
            }

            // With labelRes 0, the label comes from the decoded manifest and replaces any label set
            // above.
            if (labelRes == 0) {
                byte[] xmlData = entries.get(entryNames[1]);
                info.label = ManifestParser.parseLabel(ManifestXmlDecoder.decodeManifest(xmlData));
            }

        } catch (Exception ignored) {
        }

        return info;
    }
}
