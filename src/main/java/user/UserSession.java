package user;

import android.content.Context;

import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.utils.DataRecord;

import database.Database;

/**
 * The signed-in user: the setting "user_id" names a row of the registrant table, as the sign-in
 * leaves it. Sign-in itself is outside this program.
 */
public class UserSession {

    public static boolean isLoggedIn(Context context) {
        return getUser(context).has("id");
    }

    /** The signed-in registrant, or an empty record when signed out. */
    public static DataRecord getUser(Context context) {
        String id = AppUtils.getSetting("user_id");
        return id.isEmpty() ? new DataRecord() : Database.findFirst("registrant", "id", id);
    }

    public static DataRecord getSession(Context context) {
        return getUser(context);
    }

    public static DataRecord getCurrentUser(Context context) {
        return getUser(context);
    }

    public static DataRecord getRegistrant(Context context) {
        return getUser(context);
    }

    public static boolean isLoggedIn() {
        return isLoggedIn(AppUtils.getContext());
    }

    /** The signed-in registrant's id, "" when signed out. */
    public static String getUserId(Context context) {
        return AppUtils.getSetting("user_id");
    }

    public static String getAttendeeId(Context context) {
        return getUserId(context);
    }

    public static String getRegistrantId(Context context) {
        return getUserId(context);
    }

    public static String getSelectionArgs(Context context) {
        return getUserId(context);
    }

    /** The app's login mode, e.g. "loginenabled"; the setting "login_mode". */
    public static String getLoginMode(Context context) {
        return AppUtils.getSetting("login_mode");
    }

    /** getUser reads the stored user afresh each time, so there is nothing to reload. */
    public static void refresh(Context context) {
    }
}
