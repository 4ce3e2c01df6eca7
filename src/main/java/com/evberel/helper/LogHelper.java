/*
 * Dumps the device log to a file, then rewrites that file to keep only the lines containing
 * Significant, the tag used by several log calls in this code. deleteLogFile removes the same
 * default file.
 */
package com.evberel.helper;

import com.evberel.handler.FileHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class LogHelper
{
    /**
     * -d dumps the current log and exits, -f writes to the path put in at %1$s, -v time adds
     * timestamps, and *:D keeps debug level and above for every tag.
     */
    private static final String LOG_COMMAND = "logcat -v time -f %1$s -d *:D";

    public static File generateLogFile()
    {
        return saveToLogFile(AbsoluteFile.getAbsoluteInternalAppDirPath2LogFile());
    }

    /**
     * Returns the file on success, or null when the file is null, cannot be created, or the dump,
     * read or rewrite fails.
     */
    public static File saveToLogFile(File logFile)
    {
        if(logFile == null){ return null; }
        try
        {
            if (!logFile.exists())
            {
                logFile.createNewFile();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        try
        {
            if (!logFile.exists())
            {
                logFile.createNewFile();
            }
            String command = String.format(
                    LOG_COMMAND, logFile.getAbsolutePath());
            Process process = Runtime.getRuntime().exec(command);
            // Waiting for logcat to exit means the file is complete before it is read back.
            process.waitFor();
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            String line = reader.readLine();
            StringBuilder sb = new StringBuilder();
            while (line != null)
            {
                // The match is a case-sensitive substring test anywhere in the line, not only in
                // the tag.
                if(line.contains("Significant"))
                {
                    sb.append(line);
                    sb.append(System.getProperty("line.separator"));
                }
                line = reader.readLine();
            }
            reader.close();

            // The filtered text is written back to the same file that logcat wrote.
            FileHandler.writeFile(logFile, sb.toString().getBytes());

            return logFile;

        } catch (Exception e)
        {
            SIGNificantLog.e("saving log to file failed with exception:", e);
            return null;
        }
    }

    public static void deleteLogFile()
    {
        // Targets the same default path as generateLogFile; failures are only printed.
        File logFile2Delete = AbsoluteFile.getAbsoluteInternalAppDirPath2LogFile();
        try
        {
            if(logFile2Delete.exists())
            {
                logFile2Delete.delete();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
