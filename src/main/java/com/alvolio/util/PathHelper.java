/*
 * Joins the given segments with the platform path separator into a string or a File; null or no
 * segments give an empty path.
 */
package com.alvolio.util;

import android.text.TextUtils;

import java.io.File;

public class PathHelper {

    public static String path(String... subdirs){
        if(subdirs == null || subdirs.length <= 0)
            return "";
        return TextUtils.join(File.separator, subdirs);
    }

    public static File filepath(String... subdirs){
        return new File(path(subdirs));
    }
}
