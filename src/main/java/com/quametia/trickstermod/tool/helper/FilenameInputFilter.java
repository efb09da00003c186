/*
 * Input filter that blocks an edit if it inserts any character from a fixed reserved set, or if
 * the edit ends past index 255 of the existing text.
 */
package com.quametia.trickstermod.tool.helper;

import android.text.InputFilter;
import android.text.Spanned;

public class FilenameInputFilter implements InputFilter {

    private boolean isForbiddenChar(char ch) {
        return "|\\?*<\":>+[]/".contains(String.valueOf(ch));
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Deletions insert no characters, so the loop never runs and they always pass.
        for (int i = start; i < end; ++i) {
			if (this.isForbiddenChar(source.charAt(i)) || dend > 255) {
				return "";
			}
        }
        return null;
    }
}
