/*
 * Tab that reveals the shared layout's icon view and sets its image from the given drawable
 * resource id.
 */
package app.ui.tab;

import android.content.Context;
import android.widget.ImageView;

import com.aventri.connect2023.R;

public class IconTabView extends TabView
{
	public IconTabView(Context context, int iconResId)
	{
		super(context);
		findViewById(R.id.icon).setVisibility(VISIBLE);
		((ImageView)findViewById(R.id.icon)).setImageResource(iconResId);
	}

}
