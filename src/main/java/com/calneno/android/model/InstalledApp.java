/*
 * Wraps one installed application's ApplicationInfo with the values an app list shows. The
 * constructor fills the label, system flag and enabled state at once, while the icon and
 * last-update time come later from their own methods, each doing its work only once. This class
 * never changes sizeText or totalSize after the constructor sets them.
 */
package com.calneno.android.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.calneno.android.impl.PackageUtils;
import com.calneno.android.util.SizeFormatter;

import java.lang.reflect.Field;

public class InstalledApp
{
    public String label;
    public String packageName;
    public Drawable icon; // lazy loading
    public boolean system;
    public ApplicationInfo info;
    public boolean enabled;
    public String lastUpdatedText;
    public boolean selected;
    public long totalSize;
    public long lastUpdateTime; // lazy loading
    public String sizeText;

    public InstalledApp(PackageManager pm, Field enabledSettingField, ApplicationInfo info)
    {
        this.info = info;
        // -1 marks a value not yet loaded. loadLastUpdateTime relies on it to fill lastUpdateTime
        // only once.
        totalSize = -1;
        lastUpdateTime = -1;
        packageName = info.packageName;
        system = PackageUtils.isSystemApp(info);
        selected = false;
        sizeText = "Calculating..";
        loadLabel(pm);
        checkEnabled(enabledSettingField, info);
    }

   
    public void loadIcon(Context context, PackageManager pm)
    { 
        // Loads the icon only while the field is still null, so later calls reuse the first
        // drawable.
        icon = (icon == null ) ? info.loadIcon(pm) : icon; 
    }

    /**
     * lastUpdatedText is set in the same step, so it stays null until the first call.
     */
    public void loadLastUpdateTime( PackageManager pm )
    {
        if( lastUpdateTime == -1 ) {
            lastUpdateTime = PackageUtils.getLastUpdateTime( pm, packageName );
            lastUpdatedText = SizeFormatter.formatDate( lastUpdateTime );
         
        }
    }

    
    /**
     * With a null field or an IllegalAccessException, enabled keeps its previous value, which is
     * false for a newly built object.
     */
    public void checkEnabled( Field enabledSettingField, ApplicationInfo info )
    {
        if( enabledSettingField != null ) {
            try {
                int value = (int) enabledSettingField.get( info );
                // A value for which isDisabledUntilUsed is true marks the app disabled. Otherwise
                // the ApplicationInfo flag decides.
                enabled = ! PackageUtils.isDisabledUntilUsed( value );
                if( enabled ) {
                    enabled = info.enabled;
                }
            } catch ( IllegalAccessException e ) { }
        }
    }

    public void loadLabel( PackageManager pm )
    {
        if ( label == null ) {
            CharSequence loadedLabel = info.loadLabel(pm);
            // A label already set is kept, and a null result from loadLabel falls back to the
            // package name.
            label = loadedLabel != null ? loadedLabel.toString() : info.packageName;
        }
    }

}
