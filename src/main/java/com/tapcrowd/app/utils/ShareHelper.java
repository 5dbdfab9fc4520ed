package com.tapcrowd.app.utils;

import android.app.Activity;
import android.content.Intent;

/** The system share sheet. */
public class ShareHelper {

    /** Shares the text; subject, when given, is the subject line. */
    public static void share(Activity activity, String text, String subject, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
