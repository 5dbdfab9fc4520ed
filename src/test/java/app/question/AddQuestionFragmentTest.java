/*
 * Runs Robolectric tests on the ask-a-question screen, opened with session, event and anonymous
 * extras the way the session detail opens it. speakers and signIn seed the app database through
 * sql and the user_id setting. The stub server lists sessions s1 and s2 and records posted
 * questions, which lastQuestion reads. send clicks menu item 9000. snackbar idles the main looper,
 * then searches the window's view tree for the latest snackbar text. The tests cover the speaker
 * header and picker, the order of the send checks, the anonymous checkbox, the signed-in header
 * and the parameters each kind of sender posts.
 */
package app.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aventri.connect2023.R;
import com.tapcrowd.app.ScreenTest;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import localization.Strings;

@RunWith(RobolectricTestRunner.class)
public class AddQuestionFragmentTest extends ScreenTest {

    @Override
    protected String stubData() {
        // Only s1 and s2 exist here. The tests use s3 for a session with no speakers and s9 for
        // one the server rejects as "Unknown session".
        return "{\"sessions\":[{\"id\":\"s1\",\"eventid\":\"1\"},{\"id\":\"s2\",\"eventid\":\"1\"}]}";
    }

    /** (The database outlives a test.) s1: Lovelace and Turing take questions, Speaker does not; s2: Four; s3: nobody. */
    private void speakers() {
        // Clears both tables first, then links p2 before p1 to s1. p3 is linked to s1 but has
        // allowQandA '0', so the picker must count only two real speakers for s1.
        sql("DELETE FROM speakers;\nDELETE FROM speaker_session;\n"
                + "INSERT INTO speakers (id, eventid, firstname, name, allowQandA) VALUES ('p1', '1', 'Ada', 'Lovelace', '1');\n"
                + "INSERT INTO speakers (id, eventid, firstname, name, allowQandA) VALUES ('p2', '1', 'Alan', 'Turing', '1');\n"
                + "INSERT INTO speakers (id, eventid, firstname, name, allowQandA) VALUES ('p3', '1', 'Hidden', 'Speaker', '0');\n"
                + "INSERT INTO speakers (id, eventid, firstname, name, allowQandA) VALUES ('p4', '1', 'Dora', 'Four', '1');\n"
                + "INSERT INTO speaker_session VALUES ('p2', 's1');\n"
                + "INSERT INTO speaker_session VALUES ('p1', 's1');\n"
                + "INSERT INTO speaker_session VALUES ('p3', 's1');\n"
                + "INSERT INTO speaker_session VALUES ('p4', 's2');\n");
    }

    private void signIn(String id, String company, String imageUrl) {
        // INSERT OR REPLACE lets a test reuse an id. A null company or image becomes SQL NULL and
        // other values are quoted. The name is always Barbara Liskov, hence initials "BL" and
        // askbyname "Liskov". Setting user_id afterwards makes this registrant the signed-in user.
        sql("INSERT OR REPLACE INTO registrant (id, firstname, name, company, imageurl) VALUES ('" + id + "', 'Barbara', 'Liskov', "
                + (company == null ? "NULL" : "'" + company + "'") + ", " + (imageUrl == null ? "NULL" : "'" + imageUrl + "'") + ");");
        setting("user_id", id);
    }

    /** As the session detail opens it; then waits for the speakers. */
    private TCActivity ask(String sessionId, boolean anonymous) throws InterruptedException {
        Bundle extras = new Bundle();
        extras.putString("sessionid", sessionId);
        extras.putString("eventid", "1");
        extras.putBoolean("anonymous", anonymous);
        TCActivity activity = open(ActivityLauncher.ASK_QUESTION, "Keynote", extras);
        // Waits until either a speaker name is shown or the speakers row is hidden, as it is for a
        // session with no speakers. Checking only the name would hang on s3.
        await(() -> text(activity, R.id.tv_speaker_name).length() > 0 || activity.findViewById(R.id.rel_show_speakers).getVisibility() == View.GONE);
        return activity;
    }

    private String text(TCActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(TCActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void send(TCActivity activity) {
        shadowOf(activity).clickMenuItem(9000);
    }

    /** The text of the snackbar on screen, or null. */
    private String snackbar(TCActivity activity) {
        // Advances the main looper by 600 ms so a snackbar posted by the send is attached before
        // the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return lastSnackbar(activity.getWindow().getDecorView());
    }

    private String lastSnackbar(View view) {
        // Searches depth-first and lets later matches overwrite earlier ones, so the last snackbar
        // text in tree order wins. It returns null when there is none.
        String found = view.getId() == R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String inner = lastSnackbar(((ViewGroup) view).getChildAt(i));
                if (inner != null) found = inner;
            }
        }
        return found;
    }

    private Map<String, Object> lastQuestion() {
        // The most recent question the stub recorded. This fails when nothing has been recorded,
        // so callers first wait for the screen to finish.
        return stub.questions().get(stub.questions().size() - 1);
    }

    private int checkboxImage(TCActivity activity) {
        // Compares the resource id the checkbox drawable was created from with the checked and
        // unchecked images.
        return shadowOf(((ImageView) activity.findViewById(R.id.image_button_checked_anonymous)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void speakersOfTheSessionWithAllSpeakersFirstWhenSeveral() throws Exception {
        speakers();
        // s1 has two speakers who take questions, so the header shows the all-speakers label with
        // the arrow. s2 has one, so the header shows that name with no arrow. s3 has none, so the
        // row is hidden.
        TCActivity several = ask("s1", false);
        assertEquals(Strings.get("askaquestion_label_all_speakers"), text(several, R.id.tv_speaker_name));
        assertEquals(View.VISIBLE, several.findViewById(R.id.iv_arrow_down).getVisibility());

        TCActivity one = ask("s2", false);
        assertEquals("Dora Four", text(one, R.id.tv_speaker_name));
        assertEquals(View.GONE, one.findViewById(R.id.iv_arrow_down).getVisibility());

        TCActivity none = ask("s3", false);
        assertEquals(View.GONE, none.findViewById(R.id.rel_show_speakers).getVisibility());
    }

    @Test
    public void theArrowOpensThePickerAndATapChoosesThatSpeaker() throws Exception {
        speakers();
        TCActivity activity = ask("s1", false);
        activity.findViewById(R.id.iv_arrow_down).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(Strings.get("askaquestion_title_select_speaker"), shadowOf(picker).getTitle());
        RecyclerView list = picker.findViewById(R.id.recycle_view_speakers);
        // Idling 100 ms lets the dialog's list bind before its items are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Three entries: all speakers at position 0 plus Lovelace and Turing. Turing is expected
        // at position 2.
        assertEquals(3, list.getAdapter().getItemCount());
        View turing = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Alan Turing", ((TextView) turing).getText().toString());

        turing.performClick();
        // Tapping a row copies that speaker to the header and closes the picker. The posted
        // speakerid is then p2.
        assertEquals("Alan Turing", text(activity, R.id.tv_speaker_name));
        assertFalse(picker.isShowing());

        type(activity, R.id.et_name_attendee, "Eve");
        type(activity, R.id.et_company_attendee, "ACME");
        type(activity, R.id.tv_question, "Turing complete?");
        send(activity);
        await(activity::isFinishing);
        assertEquals("p2", lastQuestion().get("speakerid"));
    }

    @Test
    public void sendStoresTheTrimmedQuestionAndClosesTheScreen() throws Exception {
        speakers();
        signIn("r5", "MIT", null);
        TCActivity activity = ask("s1", false);
        // Both outer spaces must be stripped while the inner "&" survives, giving "Why 16 bits &
        // not 32?".
        type(activity, R.id.tv_question, "  Why 16 bits & not 32?  ");
        send(activity);
        await(activity::isFinishing);

        Map<String, Object> question = lastQuestion();
        assertEquals("1", question.get("eventid"));
        assertEquals("s1", question.get("sessionid"));
        assertEquals("Why 16 bits & not 32?", question.get("description"));
        assertEquals("0", question.get("anonymous"));
        assertEquals("r5", question.get("registrant"));
        // Signed in and not anonymous, the post carries registrant r5 and omits askbyname. With
        // all speakers chosen it also omits speakerid.
        assertFalse("all speakers: no speaker", question.containsKey("speakerid"));
        assertFalse(question.containsKey("askbyname"));
    }

    @Test
    public void aServerErrorShowsInASnackbarAndSendingWorksAgain() throws Exception {
        signIn("r5", "MIT", null);
        // The first send fails with the server's message and leaves the screen open. Stopping the
        // stub then makes the second send fail with the not-sent text, and no question is
        // recorded.
        TCActivity activity = ask("s9", false);
        type(activity, R.id.tv_question, "Anyone there?");
        send(activity);
        await(() -> "Unknown session".equals(snackbar(activity)));
        assertFalse(activity.isFinishing());

        stub.stop();
        send(activity);
        await(() -> Strings.get("askaquestion_alert_message_not_sent").equals(snackbar(activity)));
        assertTrue(stub.questions().isEmpty());
    }

    @Test
    public void checksComeConnectionFirstThenNameAndCompanyThenQuestion() throws Exception {
        // The connection is checked before any field, even with every field empty. The saved
        // network is restored afterwards so the next checks can run.
        TCActivity activity = ask("s1", true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send(activity);
        assertEquals(Strings.get("general_alert_message_please_check_your_connection"), snackbar(activity));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        send(activity);
        // Both fields empty gives the combined message, and each field alone gives its own. A
        // company of one space counts as missing, and a question of only spaces counts as empty.
        assertEquals(Strings.get("askaquestion_error_name_and_company_missing"), snackbar(activity));
        type(activity, R.id.et_company_attendee, "ACME");
        send(activity);
        assertEquals(Strings.get("askaquestion_error_name_missing"), snackbar(activity));
        type(activity, R.id.et_company_attendee, " ");
        type(activity, R.id.et_name_attendee, "Eve");
        send(activity);
        assertEquals(Strings.get("askaquestion_error_company_missing"), snackbar(activity));
        type(activity, R.id.et_company_attendee, "ACME");
        type(activity, R.id.tv_question, "   ");
        send(activity);
        assertEquals(Strings.get("askaquestion_error_question_empty"), snackbar(activity));
        assertTrue(stub.questions().isEmpty());
    }

    @Test
    public void theCheckboxSwapsItsImageAndTheSignedOutLabelsAndHidesWhenNotAllowed() throws Exception {
        // The anonymous extra shows the checkbox row, starting unchecked. Each tap swaps the image
        // and the name and company labels. Opening with anonymous false hides the row.
        TCActivity activity = ask("s1", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_attendee_anonynmous).getVisibility());
        assertEquals(R.drawable.checkbox_unchecked, checkboxImage(activity));

        activity.findViewById(R.id.image_button_checked_anonymous).performClick();
        assertEquals(R.drawable.checkbox_checked, checkboxImage(activity));
        assertEquals(Strings.get("askaquestion_label_name_anonymous"), text(activity, R.id.tv_label_name));
        assertEquals(Strings.get("askaquestion_label_company_anonymous"), text(activity, R.id.tv_label_company));

        activity.findViewById(R.id.image_button_checked_anonymous).performClick();
        assertEquals(R.drawable.checkbox_unchecked, checkboxImage(activity));
        assertEquals(Strings.get("askaquestion_label_name"), text(activity, R.id.tv_label_name));

        assertEquals(View.GONE, ask("s1", false).findViewById(R.id.rel_attendee_anonynmous).getVisibility());
    }

    @Test
    public void signedInTheHeaderShowsNameCompanyAndPictureOrInitials() throws Exception {
        signIn("r5", "MIT", null);
        // Signed in with a company but no image: the detail header replaces the input fields, and
        // the initials stand in for the picture.
        TCActivity initials = ask("s1", false);
        assertEquals(View.VISIBLE, initials.findViewById(R.id.rel_attendee_detail).getVisibility());
        assertEquals(View.GONE, initials.findViewById(R.id.rel_attendee_data_input).getVisibility());
        assertEquals("Barbara Liskov", text(initials, R.id.tv_name_attendee));
        assertEquals("MIT", text(initials, R.id.tv_company_name_attendee));
        assertEquals("BL", text(initials, R.id.tv_profile_initial));
        assertEquals(View.GONE, initials.findViewById(R.id.rounded_image_attendee).getVisibility());

        // The image path points at a real drawable file. With no company, the name moves to the
        // centred view and the normal name view is hidden.
        signIn("r6", null, new File("src/main/res/drawable/checkbox_checked.png").getAbsolutePath());
        TCActivity picture = ask("s1", false);
        ImageView image = picture.findViewById(R.id.rounded_image_attendee);
        await(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, picture.findViewById(R.id.tv_profile_initial).getVisibility());
        assertEquals("no company: the name alone, centred", "Barbara Liskov", text(picture, R.id.tv_questioner_name_center));
        assertEquals(View.GONE, picture.findViewById(R.id.tv_name_attendee).getVisibility());

        // The image path does not exist, so once loading fails the initials show and the picture
        // stays hidden.
        signIn("r7", "MIT", "/nowhere/r7.png");
        TCActivity broken = ask("s1", false);
        await(() -> broken.findViewById(R.id.tv_profile_initial).getVisibility() == View.VISIBLE);
        assertEquals("BL", text(broken, R.id.tv_profile_initial));
        assertEquals(View.GONE, broken.findViewById(R.id.rounded_image_attendee).getVisibility());
    }

    @Test
    public void parametersFollowSignedInAnonymousSignedOutAndTheSpeaker() throws Exception {
        speakers();
        signIn("r5", "MIT", null);
        // Signed in and anonymous, the post still carries the registrant plus askbyname "Liskov"
        // and askbycompany "MIT" from the database row.
        TCActivity signedInAnonymous = ask("s1", true);
        signedInAnonymous.findViewById(R.id.image_button_checked_anonymous).performClick();
        type(signedInAnonymous, R.id.tv_question, "Q1");
        send(signedInAnonymous);
        await(signedInAnonymous::isFinishing);
        assertEquals("1", lastQuestion().get("anonymous"));
        assertEquals("r5", lastQuestion().get("registrant"));
        assertEquals("Liskov", lastQuestion().get("askbyname"));
        assertEquals("MIT", lastQuestion().get("askbycompany"));

        // An empty user_id means signed out. The typed name " Eve " is trimmed to "Eve" and no
        // registrant is sent.
        setting("user_id", "");
        TCActivity signedOut = ask("s1", true);
        type(signedOut, R.id.et_name_attendee, " Eve ");
        type(signedOut, R.id.et_company_attendee, "ACME");
        type(signedOut, R.id.tv_question, "Q2");
        send(signedOut);
        await(signedOut::isFinishing);
        assertEquals("0", lastQuestion().get("anonymous"));
        assertNull(lastQuestion().get("registrant"));
        assertEquals("Eve", lastQuestion().get("askbyname"));
        assertEquals("ACME", lastQuestion().get("askbycompany"));

        // Signed out and anonymous, the send finishes with the company left blank, and the typed
        // name is not posted.
        TCActivity signedOutAnonymous = ask("s1", true);
        signedOutAnonymous.findViewById(R.id.image_button_checked_anonymous).performClick();
        type(signedOutAnonymous, R.id.et_name_attendee, "Eve");
        type(signedOutAnonymous, R.id.tv_question, "Q3");
        send(signedOutAnonymous);
        await(signedOutAnonymous::isFinishing);
        assertEquals("1", lastQuestion().get("anonymous"));
        assertNull(lastQuestion().get("askbyname"));
        assertNull(lastQuestion().get("registrant"));

        // Opened for a speaker with no session, so the post carries speakerid p4 and no sessionid.
        Bundle ofSpeaker = new Bundle();
        ofSpeaker.putString("speakerid", "p4");
        ofSpeaker.putString("eventid", "1");
        TCActivity speaker = open(ActivityLauncher.ASK_QUESTION, "Dora Four", ofSpeaker);
        assertEquals("Dora Four", text(speaker, R.id.tv_speaker_name));
        assertEquals(View.GONE, speaker.findViewById(R.id.iv_arrow_down).getVisibility());
        type(speaker, R.id.et_name_attendee, "Eve");
        type(speaker, R.id.et_company_attendee, "ACME");
        type(speaker, R.id.tv_question, "Q4");
        send(speaker);
        await(speaker::isFinishing);
        assertEquals("p4", lastQuestion().get("speakerid"));
        assertNull(lastQuestion().get("sessionid"));
        // Four sends in this test; the count assumes the stub held no questions before it.
        assertEquals(4, stub.questions().size());
    }
}
