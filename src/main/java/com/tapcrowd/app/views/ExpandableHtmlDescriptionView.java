/*
 * Shows HTML text folded to six lines with an ellipsis at the end; each tap on the view switches
 * between the folded text and the whole text, and links stay tappable.
 */
package com.tapcrowd.app.views;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.tapcrowd.app.utils.DimenUtils;

import localization.Strings;

/** An HTML description shown to its first lines; a tap shows it all, another folds it again. */
public class ExpandableHtmlDescriptionView extends TextView {

    private static final int FOLDED_LINES = 6;
    private boolean expanded;

    public ExpandableHtmlDescriptionView(Context context, CharSequence html) {
        super(context);
        setText(html);
        setTextColor(Strings.getColor("textcolor"));
        int pad = DimenUtils.dpToPx(12, context);
        setPadding(pad, pad, pad, pad);
        setMovementMethod(LinkMovementMethod.getInstance());
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(FOLDED_LINES);
        // The flag flips first, so the first tap expands and the next one folds again.
        setOnClickListener(v -> {
            expanded = !expanded;
            setMaxLines(expanded ? Integer.MAX_VALUE : FOLDED_LINES);
        });
    }
}
