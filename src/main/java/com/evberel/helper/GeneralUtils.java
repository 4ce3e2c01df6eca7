package com.evberel.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.Credentials;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;

import java.io.Closeable;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Methods that are needed in multiple contexts.
 */
public class GeneralUtils
{
    /**
     * Utility method to remove a given async task.
     *
     * @param asyncTask The AsyncTask to remove.
     * @return The async task as null (used to "removeAsyncWebServiceTask(mContractsTask);";
     */
    public static AsyncTask removeAsyncWebServiceTaskInternal(AsyncTask asyncTask)
    {
        // Cancels with interrupt and detaches listeners so a finished task does not call back into
        // a UI that is gone. A null task returns null.
        if(asyncTask != null)
        {
            asyncTask.cancel(true);

            if(asyncTask instanceof ConfigChangeAwareAsyncTaskGeneral)
            {
                ((ConfigChangeAwareAsyncTaskGeneral) asyncTask).removeListener();
            }
            if(asyncTask instanceof ConfigChangeAwareAsyncTask)
            {
                ((ConfigChangeAwareAsyncTask) asyncTask).removeListener();
            }

            asyncTask = null;
        }

        // Always null; callers assign it back to clear their field.
        return asyncTask;
    }

    /**
     * Utility method to remove a given async task.
     *
     * @param asyncTask The async task to remove.
     * @return The async task as null (used to "removeAsyncWebServiceTask(mContractsTask);";
     */
    public static ConfigChangeAwareAsyncTaskGeneral removeAsyncWebServiceTask(ConfigChangeAwareAsyncTaskGeneral asyncTask)
    {
        return (ConfigChangeAwareAsyncTaskGeneral) removeAsyncWebServiceTaskInternal(asyncTask);
    }

    /**
     * Utility method to remove a given async task.
     *
     * @param asyncTask The async task to remove.
     * @return The async task as null (used to "removeAsyncWebServiceTask(mContractsTask);";
     */
    public static ConfigChangeAwareAsyncTask removeAsyncWebServiceTask(ConfigChangeAwareAsyncTask asyncTask) {
        return (ConfigChangeAwareAsyncTask) removeAsyncWebServiceTaskInternal(asyncTask);
    }

    public static LinkedHashMap<String, ConfigChangeAwareAsyncTask> removeConfigChangeAwareAsyncTasks(LinkedHashMap<String, ConfigChangeAwareAsyncTask> asyncTasks) {
        // Each task is cancelled before the map is cleared; the same map instance is returned.
        for(Map.Entry<String, ConfigChangeAwareAsyncTask> task: asyncTasks.entrySet()) {
            GeneralUtils.removeAsyncWebServiceTask(task.getValue());
        }
        asyncTasks.clear();
        return asyncTasks;
    }

    public static ArrayList<ConfigChangeAwareAsyncTask> removeConfigChangeAwareAsyncTasks(ArrayList<ConfigChangeAwareAsyncTask> asyncTasks) {
        for(ConfigChangeAwareAsyncTask task: asyncTasks) {
            GeneralUtils.removeAsyncWebServiceTask(task);
        }
        asyncTasks.clear();
        return asyncTasks;
    }

    /**
     * Get the subject text of a mail. Depending on the license the string may come from the
     * application resources or from the settings.
     *
     * @return The subject text of an email.
     */
    public static String getEmailSubjectText()
    {
        // The user-set subject is used only when the license allows changes, with the resource
        // string as fallback.
        if(!LicenseCombinationHandler.sharedInstance().allowEmailSubjectAndBodyChanges())
        {
            return AppContext.mCurrentActivity.getString(R.string.email_subject);
        }
        else
        {
            return AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_email_subject), AppContext.mCurrentActivity.getString(R.string.email_subject));
        }
    }

    /**
     * Get the body text of a mail. Depending on the license the string may come from the
     * application resources or from the settings.
     *
     * @return The body text of an email.
     */
    public static String getEmailBodyText()
    {
        // The default body has the app name filled in and is also the fallback for the setting.
        String emailBodyText = AppContext.mResources.getString(R.string.email_text, AppContext.getAppName());
        if(!LicenseCombinationHandler.sharedInstance().allowEmailSubjectAndBodyChanges())
        {
            return emailBodyText;
        }
        else
        {
            return AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_email_body), emailBodyText);
        }
    }

    /**
     * Read the credentials ("username:password") stored in the "Authorization" request header property.
     *
     * @return Current stored request headers as credentials.
     */
    public static Credentials getCredentialsFromRequestHeaderProperties()
    {
        Credentials openPathUserCredentials = new Credentials();

        String authCredentials = AppMembers.sRequestHeaderProperties.get("Authorization");
        if(!TextUtils.isEmpty(authCredentials))
        {
            // The split stops at the first colon so passwords may contain colons. A header value
            // with no colon leaves one part, so only the username is set.
            String[] authCredentialsParts = authCredentials.split(":", 2);

            openPathUserCredentials.setUsername(authCredentialsParts[0]);
            if(authCredentialsParts.length > 1)
            {
                openPathUserCredentials.setPassword(authCredentialsParts[1]);
            }
        }

        return openPathUserCredentials;
    }

    /**
     * Get the credentials of the user. Depending on "prioritizeRequestHeader" either
     * from the request headers or from the given input arguments (username, password).
     *
     * @param rawUsername Either provided username (e.g. mUsername).
     * @param rawPassword Either provided password (e.g. mPassword).
     * @param prioritizeRequestHeader If the provided parameters (username, password) should be
     *                                prioritized or if the request headers are prioritized.
     * @return The correct username, password in a credentials object.
     *
     * @see Credentials#Credentials()
     */
    public static Credentials getCredentials(String rawUsername, String rawPassword, boolean prioritizeRequestHeader)
    {
        Credentials credentials = getCredentialsFromRequestHeaderProperties();
        // Raw credentials override the header when the header is not prioritized or is incomplete,
        // but only if both raw values are non-empty.
        if(!prioritizeRequestHeader
                || TextUtils.isEmpty(credentials.getUsername()) || TextUtils.isEmpty(credentials.getPassword()))
        {
            if(!TextUtils.isEmpty(rawUsername) && !TextUtils.isEmpty(rawPassword))
            {
                credentials.setUsername(rawUsername);
                credentials.setPassword(rawPassword);
            }
        }

        return credentials;
    }

    /**
     * Returns the provider authority for this application. Checks that basic functionality _has_ been
     * initialized, but not that the provider itself is present in the manifest or initialized.
     * Will return null if no mContext has been initialized yet.
     */
    public static String getProviderAuthority()
    {
        if(AppContext.mContext != null)
        {
            // The authority is the package name plus ".provider", and must match the provider
            // declared for this package.
            return AppContext.mContext.getPackageName() + ".provider";
        } else
        {
            return null;
        }
    }

    /**
     * Open the system settings for this application.
     */
    public static void openSystemApplicationSettings()
    {
        openSystemApplicationSettings(true);
    }

    /**
     * Open the system settings for this application.
     *
     * @param isForResult If the system settings of this app should be loaded for result.
     */
    public static void openSystemApplicationSettings(boolean isForResult)
    {
        // FLAG_ACTIVITY_NEW_TASK makes the settings screen open as a separate task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + AppContext.mContext.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(isForResult)
        {
            AppContext.mCurrentActivity.startActivityForResult(intent, 0);
        }
        else
        {
            AppContext.mCurrentActivity.startActivity(intent);
        }
    }

    /**
     * Generate a random uuid, synchronized on {@see com.evberel.productusage.DeviceUuidFactory}.
     *
     * @return Random uuid.
     */
    public static String generateRandomUUIDString()
    {
        // Locked on the same class as DeviceUuidFactory, so UUID creation here does not overlap
        // with code holding that lock.
        synchronized(DeviceUuidFactory.class)
        {
            return UUID.randomUUID().toString();
        }
    }


    /**
     * Get the creation date of the product as human readable string.
     *
     * @return Returns the product creation date or 'empty-string' if creation date is not set.
     */
    public static String getProductCreationDate()
    {
        // -1 means no creation date has been set.
        if(AppMembers.sProductCreationDate != -1)
        {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
                    new Date(AppMembers.sProductCreationDate)
            );
        }
        else
        {
            return "";
        }
    }

    /**
     * Invoke IO streams close() method without having to catch (IOException)
     * @param closeable The closeable to close, may be null.
     */
    public static void closeQuietly(Closeable closeable)
    {
        try
        {
            if(closeable != null)
            {
                closeable.close();
            }
        }
        catch(IOException ioe)
        {
            // Ignore
        }
    }

    /**
     *  Make a color darker by the given factor (e.g. 0.8f, ...).
     *
     * @param color Raw (integer-based) rgb color.
     * @param factor The shift factor (e.g. 0.8f).
     * @return Darker color by given factor.
     */
    public static int darkerColor(int color, float factor)
    {
        int a = Color.alpha( color );
        // Each channel is scaled and rounded; alpha is kept. Factors above 1 lighten, and the min
        // caps each channel at 255, e.g. red 200 at 1.5 gives 255.
        int r = Math.round( Color.red( color ) * factor );
        int g = Math.round( Color.green( color ) * factor );
        int b = Math.round( Color.blue( color ) * factor );

        return Color.argb( a,
                Math.min( r, 255 ),
                Math.min( g, 255 ),
                Math.min( b, 255 ) );
    }

    /**
     * Log basic app information mostly useful for "logcat" analysis (Application.onCreate()/...).
     *
     * @param context Application or Activity context (we may be at a stage where the mContext was
     *                not yet initialized via onAttach(Context) Activity.onBindService(), ...).
     * @param tag Class tag, where it is invoked from.
     */
    public static void logAppInformation(Context context, String tag) {
        // This uses the context parameter rather than AppContext.mContext, so mContext need not
        // already be set.
        SIGNificantLog.i(tag, "onCreate, AppType: " + AppContext.getAppType().toString() + ", package: " + context.getPackageName());
        SIGNificantLog.i(tag, "onCreate: Version " + AppContext.getAppVersionWithGitHash());

        try
        {
            // The build timestamp is a fixed epoch-millisecond value; the date and time string is
            // written in UTC.
            AppMembers.sProductCreationDate = 1690462306932L;

            DateFormat df = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            AppContext.mBuildDate = new Date(1690462306932L);
            AppContext.mBuildDateString = df.format(AppContext.mBuildDate);
            SIGNificantLog.i("Significant", "onCreate: Build date: " + AppContext.mBuildDateString);
        }
        catch (Exception e)
        {
            SIGNificantLog.e(tag, "onCreate: Build date: Unknown", e);
        }

    }
}
