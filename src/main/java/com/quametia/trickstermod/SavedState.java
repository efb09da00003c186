/*
 * Lets a custom view save and restore its state as a Parcelable. The parent class's state is
 * wrapped together with a Bundle of the view's own values. Writing and reading must follow the
 * same order, and the CREATOR rebuilds instances from a Parcel.
 */
package com.quametia.trickstermod;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * A view's saved state: the superclass state plus a Bundle of its own values.
 */
public class SavedState extends View.BaseSavedState {
    private final Bundle bundle;

    public SavedState(Parcelable superState, Bundle bundle) {
        super(superState);
        this.bundle = bundle;
    }

    private SavedState(Parcel in) {
        super(in);
        // Reads in the order writeToParcel writes: the superclass state first, then the bundle;
        // the class loader lets the bundle rebuild app classes.
        bundle = in.readBundle(SavedState.class.getClassLoader());
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Must stay after the super call, or the constructor that reads from a Parcel would read
        // the fields out of order.
        out.writeBundle(bundle);
    }

    /**
     * The public static CREATOR is what Android looks up to recreate a Parcelable, so this field
     * has to keep its name and modifiers.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };
}
