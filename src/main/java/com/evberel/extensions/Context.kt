package com.evberel.extensions

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.evberel.helper.SIGNificantLog

fun Context.getEncryptedSharedPreferences(preferenceName: String): SharedPreferences?
{
    // Call helper function to create encrypted shared preferences.
    return handleGetEncryptedSharedPreferences(this, preferenceName)
}

fun Context.getDefaultEncryptedSharedPreferences(): SharedPreferences?
{
    // Retrieve the default shared preference name. Therefore, use the one defined in `androidx.preference.PreferenceManager`.
    var preferenceName="${packageName}_preferences"

    // Call helper function to create encrypted shared preferences.
    return handleGetEncryptedSharedPreferences(this, preferenceName)
}

private fun handleGetEncryptedSharedPreferences(context: Context, preferenceName: String): SharedPreferences?
{
    // Retrieve the ordinary shared preferences (which may be already there, or will be created).
    var ordinaryPrefs= context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

    // Abort as SDK is less than marshmallow -> the respective tools to automatically generate a proper
    // master key were only introduced in that Android version.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    {
        // On these devices the ordinary preferences are returned, so the caller gets a non-null
        // but unencrypted result.
        SIGNificantLog.i("ContextExtensions", "No encrypted shared preferences can be used on devices running on Android 5 or lower")

        // Have at least the fallback set (ordinary shared preferences).
        return ordinaryPrefs
    }

    // Abort if creating or migrating the encrypted preferences failed.
    try
    {
        // Create (or open) the encrypted preferences in their own file, and migrate any ordinary preferences into them once.
        val masterKeyAlias : String = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        // The "_enc" suffix keeps the encrypted data in its own file, separate from the ordinary
        // file with the same preference name, which is the migration source.
        var encryptedPrefs = EncryptedSharedPreferences.create(
            /*fileName*/ "${preferenceName}_enc",
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

        // Migration runs only while the ordinary file still has entries. After it has been cleared
        // once, later calls skip straight to returning the encrypted preferences.
        if(ordinaryPrefs.all.isNotEmpty())
        {
            SIGNificantLog.i("ContextExtensions", "Ordinary shared preferences detected => migrating to being encrypted: START")

            val encryptedPrefsEditor = encryptedPrefs.edit()
            val ordinaryPrefsEditor = ordinaryPrefs.edit()

            // Migrate each entry except for those that are already existing in encrypted preferences.
            val failedPrefsNames = ordinaryPrefs.all.filter { currentPref -> !encryptedPrefs.contains(currentPref.key) }

            failedPrefsNames.entries.forEach {
                when(it.value)
                {
                    is Boolean -> encryptedPrefsEditor.putBoolean(it.key, (it.value as Boolean))
                    // A null value goes through putString, and a null string in a
                    // SharedPreferences editor removes the key rather than storing a value.
                    null, is String -> encryptedPrefsEditor.putString(it.key, (it.value as String?))
                    is Float -> encryptedPrefsEditor.putFloat(it.key, (it.value as Float))
                    is Int -> encryptedPrefsEditor.putInt(it.key, (it.value as Int))
                    is Long -> encryptedPrefsEditor.putLong(it.key, (it.value as Long))
                    is MutableSet<*> -> encryptedPrefsEditor.putStringSet(it.key, (it.value as MutableSet<String>))
                    else -> SIGNificantLog.w("ContextExtensions", "Failed to migrate ordinary pref with name '${it.key}', as its type was unsupported. How did it even get in here?")
                }
            }

            // Wipe out all stored values as we want to continue with the encrypted ones, only. And "apply" this.
            ordinaryPrefsEditor.clear()
            // apply() writes asynchronously, while the encrypted values below are written with a
            // synchronous commit().
            ordinaryPrefsEditor.apply()

            // Commit the new (encrypted) values.
            encryptedPrefsEditor.commit()

            SIGNificantLog.i("ContextExtensions", "Ordinary shared preferences detected => migrating to being encrypted: END")
        }

        // By now, the migration has been completed (either, with writing the ordinary shared preferences, or, without it).
        return encryptedPrefs
    }
    catch(ex: Exception)
    {
        // Log the current thing and report failure.
        SIGNificantLog.w("ContextExtensions", "Failed to retrieve encrypted shared preferences with name '${preferenceName}', as EncryptedSharedPreferences")
        // Null is returned only when creating the key or the encrypted file fails. Callers must
        // handle that case themselves.
        return null
    }
}
