/*
 * Captures the current activity's window into a PNG file, at the issue-report path or the
 * app-screenshot path depending on the flag, and returns that file, or null when capture or
 * writing fails.
 */
package com.evberel.helper;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenshotHelper
{

    public static File generateAppScreenshot(boolean isForIssueReport)
    {
        View rootView = null;
        Bitmap bStored = null;

        File screenshot;
        if (isForIssueReport) {
            screenshot = AbsoluteFile.getAbsoluteInternalAppDirPath2IssueReportScreenshot();
        }
        else {
            screenshot = AbsoluteFile.getAbsoluteInternalAppDirPath2AppScreenshot();
        }

        FileOutputStream fout = null;
        try {
            if (!screenshot.exists()) {
                screenshot.createNewFile();
            }

            // Requires AppContext.mCurrentActivity; the drawing cache is enabled only long enough
            // to copy it into a separate bitmap.
            rootView = AppContext.mCurrentActivity.getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            bStored = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            fout = new FileOutputStream(screenshot);
            bStored.compress(Bitmap.CompressFormat.PNG, 100, fout);

        } catch (Exception e) {
            e.printStackTrace();
            screenshot.delete();
            screenshot = null;
        } finally {
            Bitmaps.dumpBitmap(bStored);
            GeneralUtils.closeQuietly(fout);
        }

        return screenshot;
    }

}
