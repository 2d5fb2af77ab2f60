/*
 * Defines the content URIs, MIME types and column names for the user provider, plus static helpers
 * that read and write users through a ContentResolver. initialize must be called before any URI is
 * built: it sets the authority to the application's package name plus ".users". Until then
 * getContentUri and buildUserUri throw IllegalStateException. The query and write helpers in Users
 * all go through getContentUri and so depend on that order, and setUid leaves exactly one user id
 * in the table, which getUid reads back.
 */
package com.melverex.provider;

import static com.melverex.util.LogUtils.LOGI;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.melverex.domain.User;
import com.melverex.util.LogUtils;

public final class UserContract {

    static final String TAG = LogUtils.makeLogTag(UserContract.class);

    protected UserContract() {
    }

    /**
     * Default authority, replaced by initialize; getContentAuthority returns this value if it is
     * called before initialization.
     */
    private static String CONTENT_AUTHORITY = "com.melverex.users";

    private static Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    protected interface UserColumns {
        /** User ID (string) */
        String ID = "id";

        /** User name */
        String NAME = "name";

        /** Languages, a comma separated string */
        String LANGUAGES = "languages";

        /** Gender */
        String GENDER = "gender";

        /** Birthday */
        String BIRTHDAY = "birthday";

        /** The user email */
        String EMAIL = "email";

        /** The Facebook ID */
        String FACEBOOK_ID = "facebook_id";

        /** The Twitter ID */
        String TWITTER_ID = "twitter_id";

        /** The home latitude */
        String HOME_LATITUDE = "home_latitude";

        /** The home longitude */
        String HOME_LONGITUDE = "home_longitude";

        /** The home location name */
        String HOME_LOCATION_NAME = "home_location_name";
    }

    private static final String sPathUsers = "users";

    private static String sMimeTypeUser = "vnd.melverex.user";

    private static Context sContext;

    private static boolean sInitialized = false;

    /**
     * Only the first call has any effect; later calls, even with another context, keep the
     * authority from the first.
     */
    public static void initialize(Context context) {
        if (!sInitialized) {
            sContext = context;
            CONTENT_AUTHORITY = sContext.getPackageName() + ".users";
            BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
            sInitialized = true;
            LOGI(TAG, "BASE_CONTENT_URI: " + BASE_CONTENT_URI + ", initialized=" + sInitialized);
        }
    }

    public boolean isInitialized() {
        return sInitialized;
    }

    private static void throwIfNotInitialized() {
        if (!sInitialized) {
            throw new IllegalStateException("Not initialized.");
        }
    }

    private static final String sCursorDir = "vnd.android.cursor.dir";

    private static final String sCursorItem = "vnd.android.cursor.item";

    public static String getContentAuthority() {
        return CONTENT_AUTHORITY;
    }

    public static Uri getBaseContentUri() {
        return BASE_CONTENT_URI;
    }

    public static final class Users implements BaseColumns, UserColumns {

        /** Fully qualified URI for "users" resources. */
        private static Uri sContentUri = null;

        /**
         * Mimetype for all users.
         */
        public static final String CONTENT_TYPE = sCursorDir + "/" + sMimeTypeUser;

        /**
         * Mimetype for a single user.
         */
        public static final String CONTENT_ITEM_TYPE = sCursorItem + "/" + sMimeTypeUser;

        private Users() {
        }

        public static Uri getContentUri() {
            throwIfNotInitialized();
            // Built on first use after initialization and then reused, so it always reflects the
            // authority set by initialize.
            if (sContentUri == null) {
                sContentUri = BASE_CONTENT_URI.buildUpon().appendPath(sPathUsers).build();
            }
            return sContentUri;
        }

        public static Uri buildUserUri(String userId) {
            throwIfNotInitialized();
            return getContentUri().buildUpon().appendPath(userId).build();
        }

        public static String getUserId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri insert(ContentResolver cr, User user) {
            // The converter fills only the id column, so the inserted row has a null name.
            ContentValues values = UserProviderUtils.convertToValues(user, Users.class);
            long currentTime = System.currentTimeMillis();
            return cr.insert(getContentUri(), values);
        }

        public static Cursor query(ContentResolver cr, String[] projection, String selection,
                String[] selectionArgs, String orderBy) {
            return cr.query(getContentUri(), projection, selection, selectionArgs, orderBy);
        }

        public static Cursor query(ContentResolver cr, String[] projection, String selection,
                String[] selectionArgs) {
            return query(cr, projection, selection, selectionArgs, null);
        }

        /**
         * Get an user's name
         * 
         * @param cr Content resolver
         * @param id The user whose data you are fetching
         * @return User's name
         */
        public static String getUserName(ContentResolver cr, String id) {
            String[] projection = {
                    UserColumns.ID, UserColumns.NAME,
            };
            String[] selectionArgs = {
                String.valueOf(id)
            };

            // Returned as is when the cursor is null or holds no row for the id.
            String result = "";

            String selection = UserColumns.ID + "=?";

            Cursor c = query(cr, projection, selection, selectionArgs);

            if (c != null && c.moveToFirst()) {
                // Column 1 is NAME, the second entry in the projection.
                result = c.getString(1);
                c.close();
            }

            if (c != null) {
                c.close();
            }

            return result;
        }

        /**
         * Gets the UID from the provider
         * 
         * @param cr Content resolver
         * @return The user ID
         */
        public static String getUid(ContentResolver cr) {
            String projection[] = {
                    UserColumns.ID, UserColumns.NAME,
            };
            String result = null;
            Cursor c = Users.query(cr, projection, null, null, null);
            // Reads only the first row in the table's unsorted order and returns null when the
            // table is empty.
            if (c.moveToNext()) {
                result = c.getString(0);
            }
            c.close();

            dumpContent(cr);

            return result;
        }

        /**
         * Sets the UID in the provider
         * 
         * @param cr Content resolver
         * @param id The user ID
         */
        public static void setUid(ContentResolver cr, String id) {

            // A null selection deletes every user row, so after the insert the table holds just
            // the given id, with a null name.
            cr.delete(Users.getContentUri(), null, null);

            ContentValues cv = new ContentValues();
            cv.put(UserColumns.ID, id);
            cr.insert(Users.getContentUri(), cv);
            
            dumpContent(cr);

        }

        /**
         * Dumps the content of the users table
         * 
         * @param cr The content resolver
         */
        public static void dumpContent(ContentResolver cr) {
            String projection[] = {
                    UserColumns.ID, UserColumns.NAME,
            };
            Cursor c = Users.query(cr, projection, null, null, null);
            while (c.moveToNext()) {
                String id = c.getString(0);
                LOGI(TAG, "DB Dump: User, id=" + id + ", name=" + c.getString(1));
            }
            c.close();
        }
    }

}
