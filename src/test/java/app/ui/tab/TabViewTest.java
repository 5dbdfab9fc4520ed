/*
 * Checks the two tab views built in a plain activity: an icon tab shows only its drawable, while a
 * text tab shows its label, keeps its badge hidden unless asked, and uses either its label or a
 * given description for accessibility.
 */
package app.ui.tab;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aventri.connect2023.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabViewTest {

    /**
     * Each test gets a fresh activity, set up by Robolectric, as the context for the tab views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void iconTabShowsItsIconOnly() {
        IconTabView tab = new IconTabView(activity, R.drawable.ic_info);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.icon).getVisibility());
        // The shadow records which resource the drawable came from, so this proves the icon is the
        // one passed in.
        assertEquals(R.drawable.ic_info, org.robolectric.Shadows.shadowOf(((ImageView) tab.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, tab.findViewById(R.id.textView).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.badge).getVisibility());
    }

    @Test
    public void textTabShowsLabelAndTogglesBadge() {
        LinearLayout bar = new LinearLayout(activity);
        TextTabView plain = new TextTabView(activity, "Agenda");
        // The true argument starts the badge shown, and the last string replaces the label as the
        // content description.
        TextTabView badged = new TextTabView(activity, "Inbox", true, "Inbox, new messages");
        bar.addView(plain);
        bar.addView(badged);

        assertEquals("Agenda", plain.getTextView().getText().toString());
        assertEquals(View.VISIBLE, plain.getTextView().getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.badge).getVisibility());
        assertEquals("Agenda", plain.getContentDescription());

        assertEquals(View.VISIBLE, badged.findViewById(R.id.badge).getVisibility());
        assertEquals("Inbox, new messages", badged.getContentDescription());
        // hideBadge and showBadge switch the badge between GONE and VISIBLE.
        badged.hideBadge();
        assertEquals(View.GONE, badged.findViewById(R.id.badge).getVisibility());
        badged.showBadge();
        assertEquals(View.VISIBLE, badged.findViewById(R.id.badge).getVisibility());
    }
}
