/*
 * Makes a primary-storage path relative by removing its prefix; any other path comes back
 * unchanged.
 */
package com.evberel.helper;

public class FilePathHelper
{
    public static String removeEmulatedFromPath(String path)
    {
        if(path.startsWith("/storage/emulated/0/"))
        {
            // The prefix is 20 characters long, so /storage/emulated/0/Download/a.pdf becomes
            // Download/a.pdf.
            return path.substring(20);
        }
        else
        {
            return path;
        }
    }
}
