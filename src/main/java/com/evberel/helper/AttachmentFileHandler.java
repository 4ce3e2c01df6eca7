/*
 * Opens attachment files in another app and chooses icons for them. startIntentByMimeType builds
 * an ACTION_VIEW intent through the file provider and starts it from AppContext.mCurrentActivity.
 * When no app can handle it, an error dialog names the attachment. getIcon maps a file's MIME type
 * to a drawable by substring tests in a fixed order. getMimeTypeIntentAppIcon asks the package
 * manager for the icon of the app that would view that type. A missing MIME type is treated as an
 * empty string in both lookups.
 */
package com.evberel.helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.io.File;
import java.util.List;

public class AttachmentFileHandler
{
    public static void startIntentByMimeType(File attachment)
    {
        try
        {
            Intent view = new Intent(Intent.ACTION_VIEW);
            SIGNificantFileProvider.prepareViewIntentForShareFile(view, attachment);
            AppContext.mCurrentActivity.startActivity(view);
        }
        catch (ActivityNotFoundException exception)
        {
            SIGNificantLog.e("No activity found for this attachment file!", exception);

            Bundle params = new Bundle();
            params.putString("attachment_name", attachment.getName());
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_ACTIVITY_NOT_FOUND,
                    params);
        }
    }

    /**
     * A null MIME type becomes "", which matches no test and yields the generic attachment icon.
     */
    public static int getIcon(String pathname)
    {
        String mimeType = FileHandler.getMimeType(pathname);
        if (mimeType == null)
        {
            mimeType = "";
        }
        return AttachmentFileHandler.getIconByMimeType(mimeType);
    }

    /**
     * Order decides ties between tests. "text/html" hits the web test before the generic text
     * test. "text/x-python" hits the script test first. "application/pdf" hits "pdf" before
     * "application". An office document type containing "office" gets the document icon before the
     * archive fallback. "application/x-iso9660-image" gets the ISO icon before the image test is
     * reached.
     */
    private static int getIconByMimeType(String mimeType)
    {
        if (mimeType.contains("audio"))
        {
            return R.drawable.ic_mime_audio;
        }

        if (mimeType.contains("video"))
        {
            return R.drawable.ic_mime_video;
        }

        if (mimeType.contains("iso"))
        {
            return R.drawable.ic_mime_iso;
        }

        if (mimeType.contains("exe"))
        {
            return R.drawable.ic_mime_exe;
        }

        if (mimeType.contains("html") || mimeType.contains("web"))
        {
            return R.drawable.ic_mime_web;
        }

        if (mimeType.contains("calendar"))
        {
            return R.drawable.ic_mime_calendar;
        }

        if (mimeType.contains("vcard"))
        {
            return R.drawable.ic_mime_vcard;
        }

        if (mimeType.contains("text/x") || mimeType.contains("css"))
        {
            return R.drawable.ic_mime_script;
        }

        if (mimeType.contains("text") || mimeType.contains("office") || mimeType.contains("document"))
        {
            return R.drawable.ic_mime_document;
        }

        if (mimeType.contains("pdf"))
        {
            return R.drawable.ic_mime_pdf;
        }

        if (mimeType.contains("application"))
        {
            return R.drawable.ic_mime_archive;
        }

        if (mimeType.contains("image"))
        {
            return R.drawable.ic_mime_image;
        }

        return R.drawable.tab_attach;
    }

    public static Drawable getMimeTypeIntentAppIcon(String fileName)
    {
        String mimeType = FileHandler.getMimeType(fileName);
        if (mimeType == null)
        {
            mimeType = "";
        }
        return AttachmentFileHandler.getMimeTypeIntentAppIconDrawable(mimeType);
    }

    /**
     * When the resolved default entry has a match value of 0, the icon comes from the first
     * activity in the default-only query. Otherwise it comes from the resolved entry. Any
     * exception along the way, or a null icon, gives null.
     */
    private static Drawable getMimeTypeIntentAppIconDrawable(String mimeType)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType(mimeType);
            PackageManager packageManager = AppContext.mContext.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            ResolveInfo default_app = packageManager.resolveActivity(intent, 0);

            Drawable d;
            if (default_app.match == 0)
            {
                d = list.get(0).loadIcon(packageManager);
            }
            else
            {
                d = default_app.loadIcon(packageManager);
            }

            if (d == null)
            {
                return null;
            }
            return d;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
