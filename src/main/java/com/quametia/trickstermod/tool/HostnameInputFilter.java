/*
 * Rejects any edit whose inserted text holds a character other than a letter, digit or hyphen.
 * Returning null keeps valid input unchanged.
 */
package com.quametia.trickstermod.tool;

import android.text.InputFilter;
import android.text.Spanned;

class HostnameInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; ++i) {
            if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != '-') {
                return "";
            }
        }
        return null;
    }
}
