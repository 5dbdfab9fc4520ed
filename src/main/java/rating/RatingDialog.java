package rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.EventManager;
import com.tapcrowd.app.utils.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import localization.Strings;
import user.UserSession;

/**
 * Ratings and reviews of an item (item type "2" = session) through the server. Every call sends
 * eventid, itemtype, itemid, deviceid, registrantid:
 * <ul>
 * <li>"ratings/summary" → {averagerating, numberofrates, ownrating, deviceid and ratingstatus once
 * this device or user rated}</li>
 * <li>"ratings/ownreview" → {reviewid, review} once reviewed, else {}</li>
 * <li>"ratings/rate" + launcherid, rating (1-5, "" for none), review, anonymous ("1"/"0") → {} or {error}</li>
 * <li>"ratings/list" → {averagerating, numberofrates, reviews:[{name, rating, review}]}</li>
 * </ul>
 * After a rating is sent the screen gets RESULT_OK with the extra KEY_TYPE = item type, as from a
 * rating screen, so it reloads its summary.
 */
public class RatingDialog {

    private static Map<String, String> form(Context context, String itemType, String itemId) {
        Map<String, String> form = new HashMap<>();
        form.put("eventid", EventManager.getInstance().getEventId());
        form.put("itemtype", itemType);
        form.put("itemid", itemId);
        form.put("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        form.put("registrantid", UserSession.getUserId(context));
        return form;
    }

    private static DataRecord load(String path, Context context, String itemType, String itemId) {
        JSONObject answer = NetworkUtils.requestJson(path, form(context, itemType, itemId));
        return answer != null ? DataRecord.fromJson(answer) : null;
    }

    /** The rating summary; null on failure. Runs off the main thread. */
    public DataRecord loadRatingSummary(Context context, String itemType, String itemId) {
        return load("ratings/summary", context, itemType, itemId);
    }

    /** This user's review; null on failure. Runs off the main thread. */
    public DataRecord loadOwnReview(Context context, String itemType, String itemId) {
        return load("ratings/ownreview", context, itemType, itemId);
    }

    /** The rate-and-review form: stars when canRate, a text when canReview, "anonymous" when allowed. */
    public void showRateAndReview(Activity activity, String launcherId, String itemType, String itemId, String unused1, String title, String unused2, String unused3,
                                  boolean canRate, boolean canReview, boolean allowAnonymous, boolean moderated, boolean showExisting, boolean showReviews, boolean showRatings) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(48, 24, 48, 0);
        RatingBar stars = new RatingBar(activity);
        stars.setNumStars(5);
        stars.setStepSize(1);
        EditText review = new EditText(activity);
        review.setHint(Strings.get("rating_cell_label_review"));
        CheckBox anonymous = new CheckBox(activity);
        anonymous.setText(Strings.get("rating_label_anonymous"));
        if (canRate) content.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (canReview) content.addView(review);
        if (canReview && allowAnonymous) content.addView(anonymous);
        new AlertDialog.Builder(activity).setTitle(title).setView(content)
                .setNegativeButton(Strings.get("general_alert_button_no"), null)
                .setPositiveButton(Strings.get("general_alert_button_ok"), (dialog, which) -> {
                    Map<String, String> form = form(activity, itemType, itemId);
                    form.put("launcherid", launcherId);
                    form.put("rating", canRate && stars.getRating() > 0 ? String.valueOf((int) stars.getRating()) : "");
                    form.put("review", canReview ? review.getText().toString().trim() : "");
                    form.put("anonymous", anonymous.isChecked() ? "1" : "0");
                    NetworkUtils.requestJsonAsync("ratings/rate", form, answer -> {
                        String error = answer == null ? Strings.get("general_alert_message_something_wrong") : answer.optString("error");
                        Toast.makeText(activity, error.isEmpty() ? Strings.get(moderated ? "rating_message_moderated" : "rating_message_thanks") : error, Toast.LENGTH_LONG).show();
                        if (error.isEmpty() && activity instanceof TCActivity && ((TCActivity) activity).getContentFragment() != null) {
                            ((TCActivity) activity).getContentFragment().onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("KEY_TYPE", itemType));
                        }
                    });
                }).show();
    }

    /** The item's ratings (average and count) and reviews, as the flags allow. */
    public void showRatings(Activity activity, String itemType, String itemId, String title, boolean showRatings, boolean showReviews, String unused1, String unused2, String unused3, boolean canRate, boolean canReview) {
        NetworkUtils.requestJsonAsync("ratings/list", form(activity, itemType, itemId), answer -> {
            if (answer == null) {
                Toast.makeText(activity, Strings.get("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                return;
            }
            StringBuilder text = new StringBuilder();
            if (showRatings) text.append(String.format(Strings.get("rating_label_ratings_android"), answer.optString("averagerating", "0.0") + " ★ (" + answer.optInt("numberofrates") + ")"));
            JSONArray reviews = answer.optJSONArray("reviews");
            for (int i = 0; showReviews && reviews != null && i < reviews.length(); i++) {
                JSONObject review = reviews.optJSONObject(i);
                if (review.optString("review").isEmpty()) continue;
                text.append("\n\n").append(review.optString("name", "")).append(": ").append(review.optString("review"));
            }
            new AlertDialog.Builder(activity).setTitle(title).setMessage(text.toString().trim()).setPositiveButton(Strings.get("general_alert_button_ok"), null).show();
        });
    }
}
