/*
 * Backs a ViewPager with one ImageView per URL, each filled later by ImageLoader, and keeps a row
 * of dots in step with the page shown. The constructor builds the dots once, and setPrimaryItem
 * recolours them each time the pager settles on a page.
 */
package com.tapcrowd.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/** Pages of images loaded from their URLs, with a dot per page in the indicator row (the current one dark). */
public class ImagePagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<String> urls;
    private final LinearLayout indicator;
    private final ImageView.ScaleType scaleType;

    public ImagePagerAdapter(Context context, List<String> urls, LinearLayout indicator, ImageView.ScaleType scaleType) {
        this.context = context;
        this.urls = urls;
        this.indicator = indicator;
        this.scaleType = scaleType;
        int size = DimenUtils.dpToPx(8, context);
        // Dots are added only when there is an indicator and more than one image; a single image
        // gets none.
        for (int i = 0; indicator != null && urls.size() > 1 && i < urls.size(); i++) {
            View dot = new View(context);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            dot.setBackground(circle);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Half-size margins on both sides space the dots one dot-width apart: at 8dp, each
            // side gets 4dp.
            params.setMargins(size / 2, 0, size / 2, 0);
            indicator.addView(dot, params);
        }
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(scaleType);
        // The bitmap arrives later on the main thread, and the page stays empty until then.
        ImageLoader.load(image, urls.get(position));
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Recolours every dot on each call, so only the current one is dark. The cast relies on
        // the GradientDrawable backgrounds set in the constructor.
        for (int i = 0; indicator != null && i < indicator.getChildCount(); i++) {
            ((GradientDrawable) indicator.getChildAt(i).getBackground()).setColor(i == position ? Color.DKGRAY : Color.LTGRAY);
        }
    }
}
