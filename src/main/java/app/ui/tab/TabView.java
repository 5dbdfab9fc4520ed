/*
 * Horizontal layout that inflates the shared tab layout into itself and centres its children. It
 * also lets callers toggle the badge view and set the tab's content description; subclasses decide
 * whether the icon or the text is shown.
 */
package app.ui.tab;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.aventri.connect2023.R;

public class TabView extends LinearLayout
{
	View inflatedView;

	public TabView(Context context)
	{
		super(context);
		// With this view as root, inflate attaches the layout and returns this view, so
		// inflatedView is the tab itself.
		inflatedView = LayoutInflater.from(context).inflate(R.layout.component_tab, this);
		setGravity(Gravity.CENTER);
	}

	public void hideBadge()
	{
		findViewById(R.id.badge).setVisibility(View.GONE);
	}

	public void showBadge()
	{
		findViewById(R.id.badge).setVisibility(View.VISIBLE);
	}

	public void setContentDescription(String description)
	{
		// Through the View-typed field, this call resolves to the CharSequence overload, so it
		// does not recurse.
		inflatedView.setContentDescription(description);
	}
}
