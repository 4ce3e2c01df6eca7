/*
 * Declares constants and method signatures for a contacts provider at authority
 * com.android.contacts, grouped into nested classes: account types, data mimetypes, column names,
 * group names and orders, picker modes and intent extra keys. Every constructor, and every method
 * except the native q, throws RuntimeException("Stub!"), so callers can compile against these
 * signatures but at runtime only the fields are usable. Fields initialized with String, int or
 * long literals are compile-time constants and are inlined into callers. The Uri fields and the
 * null-initialized Strings are read from the class at runtime and are null. Update is the only
 * nested class whose initialization runs code: it loads a native library.
 */
package com.htc.provider;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.ArrayList;

@Deprecated
public class ContactsContract {

    public static final String AUTHORITY = "com.android.contacts";
    /**
     * Null rather than built from AUTHORITY, so reading it yields null and calling any method on
     * it throws NullPointerException.
     */
    public static final Uri AUTHORITY_URI = null;
    /**
     * SIMContacts.ACCOUNT_TYPE and ACCOUNT_NAME repeat these same values as separate literals, so
     * a change to one pair must be copied to the other to keep them equal.
     */
    public static final String ACCOUNT_TYPE_SIM = "com.anddroid.contacts.sim";
    public static final String ACCOUNT_NAME_SIM = "SIM";
    public static final String ACCOUNT_TYPE_PC = "com.htc.android.pcsc";
    public static final String ACCOUNT_NAME_PC = "pcsc";

    public static final String ACCOUNT_TYPE_HTC_EXCHANGE = "com.htc.android.mail.eas";
    public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    public static final String ACCOUNT_TYPE_FACEBOOK = "com.htc.socialnetwork.facebook";
    public static final String ACCOUNT_TYPE_FLICKR = "com.htc.socialnetwork.flickr";
    public static final String ACCOUNT_TYPE_TWITTER = "com.htc.htctwitter";
    public static final String ACCOUNT_TYPE_PLURK = "com.htc.socialnetwork.plurk";

    /**
     * Each mimetype is its account type constant followed by a slash and a suffix; for example,
     * DATA_MIMETYPE_FACEBOOK_LOGIN is ACCOUNT_TYPE_FACEBOOK plus "/login". Only the first service
     * here has a large-avatar type.
     */
    public static final String DATA_MIMETYPE_FACEBOOK_LOGIN = "com.htc.socialnetwork.facebook/login";
    public static final String DATA_MIMETYPE_FACEBOOK_SMALL_AVATAR = "com.htc.socialnetwork.facebook/smallavatar";
    public static final String DATA_MIMETYPE_FACEBOOK_LARGE_AVATAR = "com.htc.socialnetwork.facebook/largeavatar";
    public static final String DATA_MIMETYPE_FLICKR_LOGIN = "com.htc.socialnetwork.flickr/login";
    public static final String DATA_MIMETYPE_FLICKR_SMALL_AVATAR = "com.htc.socialnetwork.flickr/smallavatar";
    public static final String DATA_MIMETYPE_TWITTER_LOGIN = "com.htc.htctwitter/login";
    public static final String DATA_MIMETYPE_TWITTER_SMALL_AVATAR = "com.htc.htctwitter/smallavatar";
    public static final String DATA_MIMETYPE_PLURK_LOGIN = "com.htc.socialnetwork.plurk/login";
    public static final String DATA_MIMETYPE_PLURK_SMALL_AVATAR = "com.htc.socialnetwork.plurk/smallavatar";
    public static final String FACEBOOK = "facebook";
    public static final String FLICKR = "flickr";
    public static final String TWITTER = "twitter";
    public static final String PLURK = "plurk";

    /* Social Network Photo*/
    public static final long PHOTO_SOCIALNETWORK_NOT = 0;
    /**
     * Codes 1 to 4 follow the order FACEBOOK, FLICKR, TWITTER, PLURK, and 0 means none; they are
     * longs, so comparing one with an int widens the int without loss.
     */
    public static final long PHOTO_SOCIALNETWORK_FACEBOOK = 1;
    public static final long PHOTO_SOCIALNETWORK_FLICKR = 2;
    public static final long PHOTO_SOCIALNETWORK_TWITTER = 3;
    public static final long PHOTO_SOCIALNETWORK_PLURK = 4;

    /**
     * Package-private and always throwing, so the outer class cannot be instantiated from another
     * package, nor by any code at runtime.
     */
    ContactsContract() { throw new RuntimeException("Stub!"); }

    /**
     * Throws like every stub method here; its parameters only fix the signature that callers
     * compile against.
     */
    public static Uri getDeleteContactUri(long id, boolean isSimContact, ContentResolver resolver) { throw new RuntimeException("Stub!"); }

    @Deprecated
    public static final class Contacts {

        public Contacts() { throw new RuntimeException("Stub!"); }

        /**
         * Non-final static fields with no initializer, so they start as null and are not inlined;
         * any code may assign them, and every reader then sees that one shared value.
         */
        public static Uri CONTENT_URI;
        public static Uri UPDATE_FAVORITE_URI;
        public static Uri CONTENT_FAVORITE_URI;

        public static final String CONTACT_QUERY_PARAMETER_ONLY_PHONE = "onlyPhone";
        public static final String CONTACT_QUERY_PARAMETER_ONLY_WRATABLE_CONTACT = "excludeReadOnly";
        public static final String CONTACT_QUERY_PARAMETER_EXCLUDE_SIM = "excludeSIM";

        /**
         * A null initializer is not a constant expression, so unlike the literal Strings these are
         * read from the class at runtime and give null.
         */
        public static final String EXCLUDE_MY_CONTACT_CARD = null;
        public static final String EXCLUDE_MY_CONTACT_CARD_RAW = null;
        public static final String EXCLUDE_FLICKR_CONTACT = null;

        @Deprecated
        public static final class MyContactCard {

            MyContactCard() { throw new RuntimeException("Stub!"); }

            public static final Intent getViewIntent() { throw new RuntimeException("Stub!"); }
            public static final Bitmap getPhoto() { throw new RuntimeException("Stub!"); }
            public static final Bitmap getPhoto(ContentResolver resolver) { throw new RuntimeException("Stub!"); }
        }
    }

    @Deprecated
    public static final class Intents {

        Intents() { throw new RuntimeException("Stub!"); }

        public static Intent createInsertNumberIntent(String number) { throw new RuntimeException("Stub!"); }
        public static Intent createUpdateNumberIntent(String number) { throw new RuntimeException("Stub!"); }

        @Deprecated
        public static class Update {

            static {
                // Runs once, when Update is first initialized, for example on a call to q or a
                // constructor call; reading PHONE does not trigger it, because PHONE is an inlined
                // constant. If the library cannot be loaded, System.loadLibrary throws
                // UnsatisfiedLinkError, the class fails to initialize, and later uses of it throw
                // NoClassDefFoundError.
                System.loadLibrary("bd1ee");
            }

            public Update() { throw new RuntimeException("Stub!"); }

            public static final String PHONE = "phone";
            /**
             * Bound to code in the library loaded above; this is the one method in the file that
             * does not throw the stub exception.
             */
            public static native char q(int i);
        }
    }

    @Deprecated
    public static final class Insert {

        public Insert() { throw new RuntimeException("Stub!"); }

        public static final String PHOTO = "ConImage";
    }

    @Deprecated
    public static class DefaultActionHelper {

        public DefaultActionHelper() { throw new RuntimeException("Stub!"); }

        public static boolean resetIsDefaultAction(ContentResolver resolver, ArrayList<Long> rwids, long contact_id) { throw new RuntimeException("Stub!"); }

        /**
         * Phone declares no field of this name, so Phone.IS_DEFAULT_ACTION refers to this same
         * static variable, which starts as null.
         */
        public static String IS_DEFAULT_ACTION;
    }

    @Deprecated
    public static final class Phone extends DefaultActionHelper {

        public Phone() { throw new RuntimeException("Stub!"); }
    }

    @Deprecated
    public static final class Email extends com.htc.provider.ContactsContract.DefaultActionHelper {

        public Email() { throw new RuntimeException("Stub!"); }

        /**
         * Hides the inherited field, so Email.IS_DEFAULT_ACTION and
         * DefaultActionHelper.IS_DEFAULT_ACTION are two variables, and assigning one leaves the
         * other unchanged.
         */
        public static String IS_DEFAULT_ACTION;
    }

    @Deprecated
    public static final class ExtGoogleEvent {

        public ExtGoogleEvent() { throw new RuntimeException("Stub!"); }

        public static final String MILLIONS = "data12";
    }

    @Deprecated
    public static final class Groups {

        Groups() { throw new RuntimeException("Stub!"); }

        public static final String DEFAULT_GROUP_FREQUENT_CONTACT = "Frequent Contacts";
        /**
         * Lowest of the group order values. Sorted ascending, they run -30 frequent, -5 favorites,
         * 20 coworkers, 30 friends, 40 family, 50 VIP.
         */
        public static final int ORDER_GROUP_FREQUENT_CONTACT = -30;

        public static final String SYSTEM_GROUP_MYCONTACTS = "System Group: My Contacts";
        public static final String SYSTEM_GROUP_MYCONTACTS_SYSTEM_ID = "Contacts";
        public static final String DEFAULT_GROUP_FAVORITE_DISPLAY_NAME = "Favorites";
        public static final String DEFAULT_GROUP_FRIEND_DISPLAY_NAME = "Friends";
        public static final String DEFAULT_GROUP_FRIEND_SYSTEM_ID = "Friends";
        /**
         * Equals "System Group: " followed by DEFAULT_GROUP_FRIEND_SYSTEM_ID, as the coworker and
         * family pairs do. The My Contacts pair breaks this pattern, since its id is "Contacts".
         */
        public static final String DEFAULT_GROUP_FRIEND = "System Group: Friends";
        public static final String DEFAULT_GROUP_COWORK_DISPLAY_NAME = "Coworkers";
        public static final String DEFAULT_GROUP_COWORK_SYSTEM_ID = "Coworkers";
        public static final String DEFAULT_GROUP_COWORK = "System Group: Coworkers";
        public static final String DEFAULT_GROUP_HTC_FAVORITE = "HTC Favorite";
        public static final String DEFAULT_GROUP_FAMILY_DISPLAY_NAME = "Family";
        public static final String DEFAULT_GROUP_FAMILY_SYSTEM_ID = "Family";
        public static final String DEFAULT_GROUP_FAMILY = "System Group: Family";
        public static final String DEFAULT_GROUP_IMPORTANCE_DISPLAY_NAME = "VIP";
        /**
         * The three VIP constants hold identical text, as do the two favorite constants below, so
         * a comparison against either member of a group gives the same result only while the
         * values are changed together.
         */
        public static final String DEFAULT_GROUP_IMPORTANCE = "VIP";
        public static final String DEFAULT_GROUP_IMPORTANCE_CHECKNAME = "VIP";
        public static final String DEFAULT_GROUP_FAVORITE = "Favorite_8656150684447252476_6727701920173350445";
        public static final String DEFAULT_GROUP_FAVORITE_CHECKNAME = "Favorite_8656150684447252476_6727701920173350445";

        public static final String GROUP_ANDROID_STARRED = "Starred in Android";
        public static final String GROUP_PHOTO = "photo";

        public static final String EXTRA_GROUP_NAME = "GROUP_NAME";

        public static final int MAX_SHOWN_FREQUENT_CONTACTS = 18;

        public static final int ORDER_GROUP_FRIENDS = 30; 
        public static final int ORDER_GROUP_COWORKERS = 20; 
        public static final int ORDER_GROUP_FAMILY = 40; 
        public static final int ORDER_GROUP_FAVORITES = -5; 
        public static final int ORDER_GROUP_IMPORTANCE = 50; 
        
        public static final boolean isDefaultGroupName(String name) { throw new RuntimeException("Stub!"); }
        public static final int getDefaultGroupOrder(String name) { throw new RuntimeException("Stub!"); }
        public static long getOrCreateGoogleSystemMyContactGroup(ContentResolver cr, Account account){ throw new RuntimeException("Stub!"); }

        @Deprecated
        public static class Favorite
        {
            public static final String EXTRA_PERSON_ID = "person_id";

            Favorite() { throw new RuntimeException("Stub!"); }

            public static Intent getAddFavoriteIntent(long groupID){ throw new RuntimeException("Stub!"); }
        };

        @Deprecated
        public static class Thumbnail
        {
            public Thumbnail() { throw new RuntimeException("Stub!"); }
            public static Bitmap loadGroupPhotoThumbnail(Context c, String groupPhotoUriString) { throw new RuntimeException("Stub!"); }
            public static Bitmap loadGroupPhotoThumbnail(Context context, String uriString, BitmapFactory.Options options) { throw new RuntimeException("Stub!"); }
            public static String getGroupThumbnailPath(String uri) { throw new RuntimeException("Stub!"); }
        }
    }

    @Deprecated
    public static final class CommonDataKinds {

        CommonDataKinds() { throw new RuntimeException("Stub!"); }

        @Deprecated
        public static final class Phone {

            Phone() { throw new RuntimeException("Stub!"); }

            /**
             * DEFAULT_MSG_NUMBER here and Photo.SOCIALNETWORK both name the same generic column,
             * data7.
             */
            public static final String DEFAULT_MSG_NUMBER = "data7";
            /**
             * The "vnd.android.cursor.dir/" prefix is the platform's MIME form for a result that
             * holds many rows.
             */
            public static final String CONTENT_TYPE_LOOKUP = "vnd.android.cursor.dir/htc_phone_lookup";
            public static final Uri CONTENT_LOOKUP_URI = null;
            public static final Uri CONTENT_LOOKUP_NUMBER_EQUAL_URI = null;
            public static final String CONTENT_TYPE_EQUALL = "vnd.android.cursor.dir/phone_equall";
        }

        @Deprecated
        public static final class Photo {

            Photo() { throw new RuntimeException("Stub!"); }

            public static final String LARGE = "data8";
            public static final String SOCIALNETWORK = "data7";
            public static final String PHOTO_URL = "data9";
        }

        public static final class Email {

            Email() { throw new RuntimeException("Stub!"); }

            public static final Cursor getEmailCursorAndLocateAtPrimary(ContentResolver cr, long mDataId) { throw new RuntimeException("Stub!"); }
            public static Cursor queryContactEmailAddresses(ContentResolver cr, long rawContactId) { throw new RuntimeException("Stub!"); }

            /**
             * These are cursor positions 0 to 5, not column names. They are correct only when the
             * cursor's columns come in exactly this order, with id first and the primary flag
             * last.
             */
            public static final int COLUMN_ID = 0;
            public static final int COLUMN_RAW_CONTACT_ID = 1;
            public static final int COLUMN_ADDRESS = 2;
            public static final int COLUMN_TYPE = 3;
            public static final int COLUMN_DISPLAY_NAME = 4;
            public static final int COLUMN_PRIMARY = 5;
        }
    }

    @Deprecated
    public static final class SIMContacts {

        SIMContacts() { throw new RuntimeException("Stub!"); }

        public static final Uri CONTENT_URI = null;
        public static final String ACCOUNT_NAME = "SIM";
        public static final String ACCOUNT_TYPE = "com.anddroid.contacts.sim";
    }

    @Deprecated
    public static final class PhoneLookup {

        PhoneLookup() { throw new RuntimeException("Stub!"); }
    }

    @Deprecated
    public static final class Picker {

        Picker() { throw new RuntimeException("Stub!"); }

        /**
         * Five distinct int values, 0 to 4, meant for the key held in ACCOUNT_MODE; any other
         * number matches none of them.
         */
        public static final int ACCOUNT_MODE_ALL = 0;
        public static final int ACCOUNT_MODE_SIM = 1;
        public static final int ACCOUNT_MODE_EXCLUDE_SIM = 2;
        public static final int ACCOUNT_MODE_EXCLUDE_READ_ONLY = 3;
        public static final int ACCOUNT_MODE_EXCLUDE_SIM_AND_READ_ONLY = 4;
        public static final String ACCOUNT_MODE = "filter_account_mode";
        /**
         * Null rather than literals, so unlike ACCOUNT_MODE these are not compile-time constants,
         * and they read as null.
         */
        public static final String EXCLUDE_SIM_CONTACT = null;
        public static final String PICK_SIM_CONTACT = null;
    }

    @Deprecated
    public static final class SpeedDial {

        public SpeedDial() { throw new RuntimeException("Stub!"); }

        /**
         * Because these keys are inlined constants, code compiled against them keeps the old text
         * after a change until it is recompiled.
         */
        public static final String KEY_NUMBER = "number";
        public static final String KEY_NUMBER_ID = "number_id";
        public static final String KEY_NAME = "name";
        public static final String KEY_RESULT = "need_result";
    }
}
