/*
 * Filters file names by a case-insensitive suffix, or accepts every name when the suffix is null.
 */
package com.miraro.warz.tools.support;

import java.io.File;
import java.io.FilenameFilter;

public class FileExtFilter implements FilenameFilter {
    private String ext = null;

    public FileExtFilter(String e) {
        ext = e;
    }

    @Override
    public boolean accept(File dir, String fname) {
        // Only the file name is lowercased, so a suffix containing capitals never matches.
        return ext == null ? true : fname.toLowerCase().endsWith(ext);
    }
}
