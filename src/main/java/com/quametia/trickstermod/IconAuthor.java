/*
 * Lists the selectable launcher icons, each tied to a name string, a drawable and a manifest
 * activity-alias suffix. The name and the drawable are looked up through the TrApp instance at
 * call time, so TrApp must already be created.
 */
package com.quametia.trickstermod;

import android.graphics.drawable.Drawable;

/**
 * Launcher icon variants. The ordinal is the stored icon index and the picker position; each value
 * has its own launcher activity-alias in the manifest.
 */
public enum IconAuthor {
    /**
     * Reordering or inserting values shifts the ordinals, so a stored icon index would then select
     * a different icon.
     */
    BACON(R.string.activity_bacon_icon, R.drawable.icon_bacon, ".IconBacon"),
    BRUNO(R.string.activity_bruno_icon, R.drawable.icon_bruno, ".IconBruno"),
    BRUNO2(R.string.activity_bruno_icon2, R.drawable.icon_bruno2, ".IconBruno2"),
    NATE(R.string.activity_nate_icon, R.drawable.icon_nate, ".IconNate");

    private final int nameResId;
    private final int iconResId;
    private final String alias;

    IconAuthor(int nameResId, int iconResId, String alias) {
        this.nameResId = nameResId;
        this.iconResId = iconResId;
        this.alias = alias;
    }

    public String getAuthorName() {
        // Resolved on each call, so the name follows whatever locale TrApp.setLocale last applied.
        return TrApp.getInstance().getString(nameResId);
    }

    public Drawable getIcon() {
        return TrApp.getInstance().getResources().getDrawable(iconResId);
    }

    public int getIconResId() {
        return iconResId;
    }

    /**
     * The class name of this icon's launcher activity-alias.
     */
    public String getAliasClassName() {
        // The alias is appended to TrApp's package name; for example, BRUNO gives
        // com.quametia.trickstermod.IconBruno.
        return TrApp.class.getPackage().getName() + alias;
    }
}
