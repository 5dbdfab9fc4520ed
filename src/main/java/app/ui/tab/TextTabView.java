/*
 * Tab that shows a text label and can show a badge. When the badge is shown, a separate
 * accessibility description replaces the label.
 */
package app.ui.tab;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.aventri.connect2023.R;

public class TextTabView extends TabView
{
	public TextTabView(Context context, String text)
	{
		// Without a badge, the label text also serves as the content description.
		this(context, text, false, text);
	}

	public ImageView getImageView()
	{
		return (ImageView)findViewById(R.id.icon);
	}

	public TextView getTextView()
	{
		return (TextView)findViewById(R.id.textView);
	}

	public TextTabView(Context context, String text, boolean hasBadge, String addContentDescription)
	{
		super(context);
		findViewById(R.id.textView).setVisibility(VISIBLE);
		((TextView)findViewById(R.id.textView)).setText(text);

		// The separate description is used only when the badge is shown.
		if (!hasBadge)
		{
			setContentDescription(text);
		}
		else
		{
			setContentDescription(addContentDescription);
		}

		if (hasBadge)
		{
			showBadge();
		}
		else
		{
			hideBadge();
		}
	}
}
