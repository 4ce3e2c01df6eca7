/*
 * Routes log messages of four levels to logcat, to rolling text files in the app's files directory
 * and, when the Firebase Crashlytics classes are present, to Crashlytics through reflection. Info,
 * debug and warning lines are timestamped and gathered in a shared queue. After logQueueSize
 * messages the queue is handed to a new thread that appends it to the current file, and errors can
 * skip the queue. Each file write first drains what is still queued, then rotates to a new file
 * when the size limit is reached and deletes the oldest file when there are too many.
 */
package com.evberel.helper;

import android.os.Build;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * A wrapper for Android's Log that will report everything to Crashlytics<br/>
 * In addition the {@link SIGNificantLog}-functionality will store logs on the<br/>
 * file system for later analysis.
 */
public class SIGNificantLog
{
    /**
     * While this is false, every d overload returns without writing to logcat, the file or
     * Crashlytics.
     */
    public static boolean sEnableDebugLog = false;
    /**
     * When true, error lines skip the queue and start a file write at once instead of waiting for
     * the queue to fill.
     */
    public static boolean sLogErrorImmediatelyToFile = true;

    /**
     * Gates all file output from i, d, w and e; logcat and Crashlytics output do not depend on it.
     */
    public static boolean sSaveLogs2File = true;
    /**
     * Limit in whole kilobytes, compared after integer division by 1024: 511999 bytes counts as
     * 499 and keeps the file, while 512000 bytes counts as 500 and triggers rotation.
     */
    public static int sMaxLogFileSizeInKb = 500;
    /**
     * Limit on entries in the logs directory; each write deletes at most one file, so an excess is
     * worked off one write at a time.
     */
    public static int sMaxFiles2Log = 5;

    /**
     * Pending file lines, each ending in a newline. It is null whenever nothing is queued and is
     * recreated on the next queued message; guarded by lockQueue.
     */
    private static StringBuilder msg2LogQueue;
    /**
     * Counts queued messages, not characters, and is reset to zero whenever the queue is drained.
     */
    private static int queueCnt = 0;
    /**
     * The 100th queued message causes all 100 to be written together.
     */
    private static int logQueueSize = 100;
    /**
     * Chosen on the first write and replaced when it grows past the size limit.
     */
    private static File mSaveFile;

    /**
     * Held only while a writer thread is created and started; the writes themselves are serialized
     * by the class monitor on writeToLogFile.
     */
    private final static Object lockWriteToFile = new Object();
    private final static Object lockQueue = new Object();

    static {
        // Runs once when the class is loaded, so the first call to any logging method installs
        // this VM policy for the whole process.
        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder().detectAll();
        if (Build.VERSION.SDK_INT >= 28) {
            // Detection of non-SDK API usage exists only from API 28 on.
            vmPolicyBuilder.detectNonSdkApiUsage();
        }

        if (Build.VERSION.SDK_INT < 28) {
            // Before API 28 no violation listener is available, so violations only reach logcat.
            vmPolicyBuilder.penaltyLog();
        }
        else {
            // Violations are delivered on their own single-thread executor and logged as errors,
            // which also sends them to Crashlytics and the log file.
            vmPolicyBuilder.penaltyListener(Executors.newSingleThreadExecutor(), new StrictMode.OnVmViolationListener() {
                @Override
                public void onVmViolation(Violation v) {
                    // If the violation has no cause, e takes its branch without a throwable and
                    // records no exception.
                    SIGNificantLog.e(v.getMessage(), v.getCause());
                }
            });
        }

        StrictMode.setVmPolicy(vmPolicyBuilder.build());
    }

    public static void i(String logMsg)
    {
        i(logMsg, true);
    }

    public static void i(String logMsg, boolean alsoReportToCrashlytics)
    {
        i("Significant", logMsg, alsoReportToCrashlytics);
    }

    public static void i(String classTag, String logMsg)
    {
        i(classTag, logMsg, true);
    }


    /**
     * Logcat receives the tag unchanged; the suffixed tag goes only into the Crashlytics line,
     * which carries the "D" prefix.
     */
    public static void i(String classTag, String logMsg, boolean reportToCrashlytics)
    {
        String issueReportTag = addTagForIssueReport(classTag);
        Log.i(classTag, logMsg);

        if (sSaveLogs2File) {
            writeToLogFileQueued(getActualTime(true) + "__INFO: " + logMsg);
        }
        if (reportToCrashlytics) {
            String simpleLogMsg = simplifyLogMsg("D", issueReportTag, logMsg);
            logCrashlytics(simpleLogMsg);
        }
    }

    public static void d(String logMsg)
    {
        d(logMsg, true);
    }

    public static void d(String logMsg, boolean alsoReportToCrashlytics)
    {
        d("Significant", logMsg, alsoReportToCrashlytics);
    }

    public static void d(String classTag, String logMsg)
    {
        d(classTag, logMsg, true);
    }

    public static void d(String classTag, String logMsg, boolean alsoReportToCrashlytics)
    {
        // The suffixed tag is used for logcat as well as for Crashlytics.
        if (sEnableDebugLog) {
            classTag = addTagForIssueReport(classTag);
            Log.d(classTag, logMsg);

            if (sSaveLogs2File) {
                writeToLogFileQueued(getActualTime(true) + "_DEBUG: " + logMsg);
            }
            if (alsoReportToCrashlytics) {
                String simpleLogMsg = simplifyLogMsg("D", classTag, logMsg);
                logCrashlytics(simpleLogMsg);
            }
        }
    }

    public static void d(String classTag, String logMsg, Throwable tr)
    {
        d(classTag, logMsg, tr, true);
    }

    /**
     * Logcat also gets the stack trace here; the file and Crashlytics lines carry only the
     * message.
     */
    public static void d(String classTag, String logMsg, Throwable tr, boolean alsoReportToCrashlytics)
    {
        if (sEnableDebugLog) {
            classTag = addTagForIssueReport(classTag);
            Log.d(classTag, logMsg, tr);

            if (sSaveLogs2File) {
                writeToLogFileQueued(getActualTime(true) + "_DEBUG: " + logMsg);
            }
            if (alsoReportToCrashlytics) {
                String simpleLogMsg = simplifyLogMsg("D", classTag, logMsg);
                logCrashlytics(simpleLogMsg);
            }
        }
    }

    public static void w(String logMsg)
    {
        w(logMsg, true);
    }

    public static void w(String logMsg, Throwable tr)
    {
        w("Significant", logMsg, tr);
    }

    public static void w(String logMsg, boolean alsoReportToCrashlytics)
    {
        w("Significant", logMsg, alsoReportToCrashlytics, null);
    }

    public static void w(String classTag, String logMsg)
    {
        w(classTag, logMsg, true, null);
    }

    public static void w(String classTag, String logMsg, Throwable tr)
    {
        w(classTag, logMsg, true, tr);
    }

    /**
     * With a throwable, its toString text follows "Exception: " on a new line in both the file and
     * the Crashlytics line, and logcat gets the full stack trace.
     */
    public static void w(String classTag, String logMsg, boolean alsoReportToCrashlytics, Throwable tr)
    {
        classTag = addTagForIssueReport(classTag);
        if (tr != null) {
            Log.w(classTag, logMsg, tr);
            if (sSaveLogs2File) {
                writeToLogFileQueued(getActualTime(true) + "__WARN: " + logMsg + "\n" + "Exception: " + tr.toString());
            }
            if (alsoReportToCrashlytics) {
                String simpleLogMsg = simplifyLogMsg("W", classTag, logMsg + "\n" + "Exception: " + tr.toString());
                logCrashlytics(simpleLogMsg);
            }
        }
        else {
            Log.w(classTag, logMsg);
            if (sSaveLogs2File) {
                writeToLogFileQueued(getActualTime(true) + "__WARN: " + logMsg);
            }
            if (alsoReportToCrashlytics) {
                String simpleLogMsg = simplifyLogMsg("W", classTag, logMsg);
                logCrashlytics(simpleLogMsg);
            }
        }
    }

    public static void e(String logMsg, Throwable tr)
    {
        e("Significant", logMsg, tr);
    }

    /**
     * Errors are always logged to Crashlytics whatever the caller passes; a non-null throwable is
     * also recorded as an exception after the file write has been started.
     */
    public static void e(String classTag, String logMsg, Throwable tr)
    {
        if (tr != null) {
            classTag = addTagForIssueReport(classTag);
            Log.e(classTag, logMsg, tr);
            String simpleLogMsg = simplifyLogMsg("E", classTag, logMsg);
            logCrashlytics(simpleLogMsg);

            if (sSaveLogs2File) {
                if (sLogErrorImmediatelyToFile) {
                    // This path adds its own trailing newline because it bypasses
                    // writeToLogFileQueued, which adds one to each message.
                    prepareWriteToLogFile(getActualTime(true) + "_ERROR: " + logMsg + "\n" + "Exception: " + tr.toString() + "\n");
                }
                else {
                    writeToLogFileQueued(getActualTime(true) + "_ERROR: " + logMsg + "\n" + "Exception: " + tr.toString());
                }
            }
            logCrashlyticsException(tr);
        }
        else {
            classTag = addTagForIssueReport(classTag);
            Log.e(classTag, logMsg);
            String simpleLogMsg = simplifyLogMsg("E", classTag, logMsg);
            logCrashlytics(simpleLogMsg);
            if (sSaveLogs2File) {
                if (sLogErrorImmediatelyToFile) {
                    prepareWriteToLogFile(getActualTime(true) + "_ERROR: " + logMsg + "\n");
                }
                else {
                    writeToLogFileQueued(getActualTime(true) + "_ERROR: " + logMsg);
                }
            }
        }
    }

    /**
     * For example "Login" becomes "Login_Significant", while "Significant" or "MySignificantTag"
     * stay as they are; null is returned unchanged.
     */
    private static String addTagForIssueReport(String classTag)
    {
        if (classTag != null && !classTag.contains("Significant")) {
            classTag = classTag.concat("_Significant");
        }

        return classTag;
    }

    /**
     * For example ("W", "Login_Significant", "timeout") gives "W/Login_Significant: timeout".
     */
    private static String simplifyLogMsg(String logType, String classTag, String logMsg)
    {
        return logType + "/" + classTag + ": " + logMsg;
    }

    /**
     * Both Crashlytics helpers share these reflection handles; each one is set on its first
     * successful lookup and reused afterwards.
     */
    private static Class<?> sCrashlyticsClass = null;
    private static Object sCrashlyticsInstance = null;
    private static Method sCrashlyticsLogMethod = null;
    private static Method sCrashlyticsRecordExceptionMethod = null;

    /**
     * Any failure, such as the Crashlytics class missing from the classpath, is swallowed so
     * logging still works; nothing is cached on failure, so the lookup is tried again on the next
     * call.
     */
    private static void logCrashlytics(String logMsg)
    {
        try {
            if (sCrashlyticsClass == null)
                sCrashlyticsClass = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");

            if (sCrashlyticsInstance == null)
                sCrashlyticsInstance = sCrashlyticsClass.getDeclaredMethod("getInstance").invoke(null);

            if (sCrashlyticsLogMethod == null)
                sCrashlyticsLogMethod = sCrashlyticsClass.getDeclaredMethod("log", new Class[]{String.class});

            sCrashlyticsLogMethod.invoke(sCrashlyticsInstance, logMsg);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Reuses the cached class and instance from logCrashlytics and adds its own cached
     * recordException handle.
     */
    private static void logCrashlyticsException(Throwable throwable)
    {
        if (throwable != null) {
            try {
                if (sCrashlyticsClass == null)
                    sCrashlyticsClass = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");

                if (sCrashlyticsInstance == null)
                    sCrashlyticsInstance = sCrashlyticsClass.getDeclaredMethod("getInstance").invoke(null);

                if (sCrashlyticsRecordExceptionMethod == null)
                    sCrashlyticsRecordExceptionMethod = sCrashlyticsClass.getDeclaredMethod("recordException", new Class[]{Throwable.class});

                sCrashlyticsRecordExceptionMethod.invoke(sCrashlyticsInstance, throwable);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * If {@link SIGNificantLog#sSaveLogs2File} is enabled every logged message from
     * {@link SIGNificantLog#d(String, String)}, {@link SIGNificantLog#e(String, Throwable)} and
     * {@link SIGNificantLog#i(String)} will be saved to a *.txt file.<br/>
     * 
     * But instead of writing to the file (cpu intensive) for every single log-message, each logMsg is stored
     * in a queue. If the queue reaches a predefined limit ALL logs in the queue will be stored in the
     * file.
     * 
     * 
     * @param logMsg
     */
    private static void writeToLogFileQueued(String logMsg)
    {
        // Appending, counting and flushing all happen under lockQueue, so concurrent callers
        // cannot lose a message or flush the same batch twice.
        synchronized (lockQueue) {
            if (msg2LogQueue == null) {
                msg2LogQueue = new StringBuilder();
            }
            msg2LogQueue.append(logMsg + "\n");

            queueCnt++;
            // With logQueueSize 100, messages 1 to 99 only accumulate; the 100th resets the count,
            // passes the text to a writer thread and drops the builder.
            if (queueCnt >= logQueueSize) {
                queueCnt = 0;
                prepareWriteToLogFile(msg2LogQueue.toString());
                msg2LogQueue = null;
            }
        }
    }

    // write the log message to the file in a new Thread
    private static synchronized void prepareWriteToLogFile(final String logMsg)
    {
        // Every call starts a new thread, which then waits for the class monitor on
        // writeToLogFile, so file writes run one at a time.
        synchronized (lockWriteToFile) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    writeToLogFile(logMsg);
                }
            });
            t.start();
        }
    }

    /**
     * Write a log-message to the File we're currently sending the logs.
     * (see {@link SIGNificantLog#mSaveFile})<br/>
     * If the file does not already exist a new file will be created.
     * 
     * @param logMsg
     */
    static synchronized void writeToLogFile(String logMsg)
    {
        // Requires AppContext.mContext. The newest file in filesDir/logs is reused, and rotated at
        // once if it is already too large; otherwise a new timestamped name is chosen. The file is
        // only created by the append below.
        if (mSaveFile == null) {
            File dirForFiles = new File(AppContext.mContext.getFilesDir() + "/logs");
            dirForFiles.mkdirs();

            File[] allLogFiles = getFiles(dirForFiles);

            if (allLogFiles != null && allLogFiles.length > 0) {
                mSaveFile = getNewestFile(allLogFiles);
                checkNewLogFileNecessary(mSaveFile);
            }
            else {
                String fileName = getLogFileName();
                mSaveFile = new File(dirForFiles, fileName);
            }
        }

        try {
            StringBuilder logQueue = new StringBuilder();
            // Anything still queued is written ahead of logMsg in the same append, and the queue
            // is emptied, so an error written at once still comes after the lines before it.
            synchronized (lockQueue) {
                if (queueCnt > 0) {
                    logQueue.append(msg2LogQueue);
                    queueCnt = 0;
                    msg2LogQueue = null;
                }
            }

            logQueue.append(logMsg);
            // Opened in append mode for each write and closed afterwards; the text is encoded with
            // the platform default charset.
            OutputStream outStream = new FileOutputStream(mSaveFile, true); // true is for appending

            outStream.write(logQueue.toString().getBytes());
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // After we've written something, check the size of our logFile (in KB)
        // and if it's exceeded our limit set a new saveFile
        checkNewLogFileNecessary(mSaveFile);

        // Check if we've to delete some of the log files.
        checkMaxFilesNr(mSaveFile.getParentFile());
    }

    /**
     * With milliseconds the result is yyyyMMdd_HHmmss followed by the milliseconds padded to four
     * digits, used for line prefixes; without them it is the form used in file names.
     */
    private static String getActualTime(boolean withMilis)
    {
        String curTime;
        Calendar calNow = Calendar.getInstance();
        SimpleDateFormat timeFormat;
        if (!withMilis) {
            timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        }
        else {
            timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSSS", Locale.ENGLISH);
        }
        curTime = timeFormat.format(calNow.getTime());

        return curTime;
    }

    public static String getLogFileName()
    {
        return "SIGNificantLogs_" + getActualTime(false) + ".txt";
    }

    /**
     * If we reach a certain size with our log (defined with {@link SIGNificantLog#sMaxLogFileSizeInKb},
     * we create a new log-file
     * 
     * @param logFile
     */
    private static void checkNewLogFileNecessary(File logFile)
    {
        // Rotation only sets mSaveFile to a new timestamped name; that file appears on disk with
        // the next append.
        if (logFile.length() / 1024 >= sMaxLogFileSizeInKb) {
            File dirForFiles = new File(AppContext.mContext.getFilesDir() + "/logs");
            String fileName = getLogFileName();
            mSaveFile = new File(dirForFiles, fileName);
        }
    }

    /**
     * Checks if we've already exceeded our maximum log-files.
     * If yes the oldest one will be deleted.
     * 
     * @param dirForFiles
     */
    private static void checkMaxFilesNr(File dirForFiles)
    {
        File[] allLogFiles = getFiles(dirForFiles);

        if (allLogFiles != null) {
            int allLogSize = allLogFiles.length;

            // Deletion starts only above the limit: with the default 5, a sixth entry causes the
            // least recently modified one to be removed.
            if (allLogSize > sMaxFiles2Log) {
                deleteOldestFile(allLogFiles);
            }
        }
    }

    public static File[] getLastTwoLogFiles()
    {
        // Pending queued lines are handed to a writer thread before the directory is scanned.
        synchronized (lockQueue) {
            if (queueCnt > 0) {
                queueCnt = 0;
                prepareWriteToLogFile(msg2LogQueue.toString());
                msg2LogQueue = null;
            }
        }

        // Result is null when the directory is missing or empty, one file when only one exists,
        // and otherwise the second newest followed by the newest, by last-modified time.
        File[] lastLogFiles = null;
        File logDir = new File(AppContext.mContext.getFilesDir() + "/logs");
        if (logDir.exists()) {
            File[] files = logDir.listFiles();
            File newestFile = null;
            File secondNewestFile = null;
            long newestFileModifier = Long.MIN_VALUE;
            long secondNewestFileModifier = Long.MIN_VALUE;

            // First, find the two most recently modified files
            for (File file: files) {
                // A single pass keeps the top two: a newer file moves the current newest to second
                // place, and a file that is not newer replaces the second only if it is newer than
                // that.
                if (file.lastModified() > newestFileModifier) {
                    secondNewestFile = newestFile;
                    secondNewestFileModifier = newestFileModifier;
                    newestFile = file;
                    newestFileModifier = file.lastModified();
                }
                else if (file.lastModified() > secondNewestFileModifier) {
                    secondNewestFile = file;
                    secondNewestFileModifier = file.lastModified();
                }
            }

            if (secondNewestFile != null) {
                lastLogFiles = new File[2];
                lastLogFiles[0] = secondNewestFile;
                lastLogFiles[1] = newestFile;
            }
            else if (newestFile != null) {
                lastLogFiles = new File[1];
                lastLogFiles[0] = newestFile;
            }
        }

        return lastLogFiles;
    }

    /**
     * Get all existing files in a Dir.
     * 
     * @param dirForFiles
     * @return
     */
    private static File[] getFiles(File dirForFiles)
    {
        File[] allLogFiles = null;
        // Returns null when the directory does not exist.
        if (dirForFiles.exists()) {
            allLogFiles = dirForFiles.listFiles();
        }

        return allLogFiles;
    }

    /**
     * Deletes the oldest file of all the given log files.
     * (So only maximum one file has to be deleted)
     * 
     * @param allLogFiles
     */
    private static void deleteOldestFile(File[] allLogFiles)
    {
        File fileForDelete = null;
        long minVal = Long.MAX_VALUE;

        // The least recently modified file is chosen; because the comparison is strict, the first
        // in listing order wins on equal times.
        for (File file: allLogFiles) {
            long dateOfFileCreation = file.lastModified();

            if (dateOfFileCreation < minVal) {
                minVal = dateOfFileCreation;
                fileForDelete = file;
            }
        }
        fileForDelete.delete();
    }

    private static File getNewestFile(File[] allLogFiles)
    {
        File newestFile = null;
        long maxVal = Long.MIN_VALUE;

        // Picks the most recently modified file, the first in listing order on equal times.
        for (File file: allLogFiles) {
            long dateOfFileCreation = file.lastModified();

            if (dateOfFileCreation > maxVal) {
                maxVal = dateOfFileCreation;
                newestFile = file;
            }
        }
        return newestFile;
    }

    /**
     * Creates a single log message and is able to handle a List of LogProperties
     * 
     * @param baseMsg
     * @param properties
     * @return
     */
    public static String createLogMessage(String baseMsg, List<LogProperty> properties)
    {
        // A null base message is written as the text "null", and each property then adds " [msg:
        // value]".
        String bMsg = baseMsg;
        if (bMsg == null) {
            bMsg = "null";
        }
        StringBuilder builder = new StringBuilder(bMsg);
        // For example base "Load" with properties TEST giving "8456556" and ID giving "7" yields
        // "Load [TEST: 8456556] [ID: 7]".
        for (LogProperty lp: properties) {
            builder.append(getLogPropertyMsg(lp));
        }

        return builder.toString();
    }

    /**
     * This methods formats a log Message with a single given LogProperty to
     * a format where it is easy to split the existing Properties.
     * 
     * @param baseMsg
     * @param property
     * @return
     */
    public static String createLogMessage(String baseMsg, LogProperty property)
    {
        String msg = baseMsg;
        if (msg == null) {
            msg = "null";
        }
        StringBuilder builder = new StringBuilder(msg);
        builder.append(getLogPropertyMsg(property));
        return builder.toString();
    }

    /**
     * Creates a string with the following format:</br>
     * [{msg}: {values}]<br/>
     * e.g.:<br/>
     * [TEST: 8456556]
     * 
     * @param prop
     * @return
     */
    private static String getLogPropertyMsg(LogProperty prop)
    {
        // Any exception while building appends "null" after what was already added: a null
        // property gives " [null]" and a null interface gives " [TEST: null]".
        StringBuilder builder = new StringBuilder(" [");
        try {
            builder.append(prop.msg);
            builder.append(": ");
            builder.append(prop.logInterface.getLogMessage());
        } catch (Exception e) {
            builder.append("null");
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Building block for creating the logging message.
     * 
     */
    public static class LogProperty
    {
        /**
         * Label printed before the colon; the value is fetched from logInterface each time a
         * message is built, so it shows the state at formatting time.
         */
        String msg;
        LogInterface logInterface;

        public LogProperty(String msg, LogInterface logInterface)
        {
            this.msg = msg;
            this.logInterface = logInterface;
        }

        public interface LogInterface
        {
            public String getLogMessage();
        }
    }
}
