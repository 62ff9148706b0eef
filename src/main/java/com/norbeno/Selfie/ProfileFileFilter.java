/*
 * Filename filter that accepts exactly the names ending in "_profile.json"; the match is
 * case-sensitive and the directory is not looked at.
 */
package com.norbeno.Selfie;

import java.io.File;
import java.io.FilenameFilter;

final class ProfileFileFilter implements FilenameFilter {
    private SoftKeyboardSettings settings;

    ProfileFileFilter(SoftKeyboardSettings c) {
        this.settings = c;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith("_profile.json");
    }
}
