package app.session;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;
import callbacks.AgendaListener;
import com.aventri.connect2023.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.agenda.AgendaManager;
import com.tapcrowd.app.utils.AppSettings;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.DateFormats;
import com.tapcrowd.app.utils.FeatureFlags;
import com.tapcrowd.app.utils.ImagePagerAdapter;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.SessionRegistrar;
import com.tapcrowd.app.utils.TimeZoneFormatter;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.AgendaActionView;
import config.Strings;
import data.Database;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import resources.ResourceHelper;

/**
 * Session detail screen. It has two layouts, selected by inAgenda, each with its own registration
 * controls and header styling.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AgendaListener {
    private boolean isLoaded;
    private TextView registerButtonView;
    View rootView;
    private ProgressBar progressBar;
    /**
     * Marked volatile so a new session id written on one thread is seen by reads on another.
     */
    private volatile String sessionId;
    private int accentColor = Color.rgb(231, 76, 60);
    DataRecord session;
    private int colorRegistrationRequired = Color.rgb(243, 156, 18);
    private int colorRegistered = Color.rgb(46, 204, 113);
    private boolean inAgenda;
    private ImageView starIcon;
    private LinearLayout tagContainer;
    private int backgroundColor;
    private int maxItems;
    private boolean isInAgenda;
    private LinearLayout agendaAddLayout;
    private boolean hasFullBanner;
    private TextView unregisterButtonView;
    /**
     * The chat check needs both feature flag "101" and a messagingsettings row for this session's
     * event with enablechat set to '1'. The session must already be loaded.
     */
    private boolean isChatEnabled() {
        return FeatureFlags.isEnabled("101") && Database.countRows("messagingsettings", "enablechat = '1' AND eventid", session.get("eventid")) > 0;
    }

    /**
     * Shows only the register button and resets the tags to the registration-required label.
     */
    private void showRegistrationRequired(TextView registerButton, TextView unregisterButton, LinearLayout tagContainer) {

        registerButton.setVisibility(View.VISIBLE);
        unregisterButton.setVisibility(View.GONE);
        tagContainer.removeAllViews();

        TextView tagView = (TextView) tagContainer.getChildAt(0);

        if (tagView == null) {

            tagContainer.addView(new AgendaActionView(H(), Strings.getString("session_label_registrationrequired"), colorRegistrationRequired, colorRegistrationRequired, true));

        } else {

            if (Strings.getString("session_label_registered").equalsIgnoreCase(tagView.getText().toString())) {

                tagView.setText(Strings.getString("session_label_registrationrequired"));

            } else if (!Strings.getString("session_label_registrationrequired").equalsIgnoreCase(tagView.getText().toString())) {

                tagContainer.addView(new AgendaActionView(H(), Strings.getString("session_label_registrationrequired"), colorRegistrationRequired, colorRegistrationRequired, true));

            }

        }

    }

    /**
     * Shows only the unregister button. The tags are rebuilt with the optional full label first
     * and the registered label after it.
     */
    private void showRegisteredState(TextView registerButton, TextView unregisterButton, LinearLayout tagContainer, boolean isFull) {

        registerButton.setVisibility(View.GONE);
        unregisterButton.setVisibility(View.VISIBLE);

        tagContainer.removeAllViews();
        if (isFull) {
            tagContainer.addView(new AgendaActionView(H(), Strings.getString("session_label_full"), accentColor, accentColor, true));
        }

        // When isFull is set, child 0 is the "full" label just added. Unless its text matches one
        // of the registration labels, the registered tag is appended beside it.
        TextView tagView = (TextView) tagContainer.getChildAt(0);

        if (tagView == null) {

            tagContainer.addView(new AgendaActionView(H(), Strings.getString("session_label_registered"), colorRegistered, colorRegistered, true));

        } else {

            if (tagView.getText().toString().equalsIgnoreCase(Strings.getString("session_label_registrationrequired"))) {

                tagView.setText(Strings.getString("session_label_registered"));

            } else if (!tagView.getText().toString().equalsIgnoreCase(Strings.getString("session_label_registered"))) {

                tagContainer.addView(new AgendaActionView(H(), Strings.getString("session_label_registered"), colorRegistered, colorRegistered, true));

            }

        }

    }

    private void setLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            // Block touches on the window while loading
            H().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            // With no progress bar the touch block is lifted instead. This keeps the window from
            // ignoring touches while no loading indicator is shown.
            H().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Binds the loaded session to the views. Image URLs are appended to the caller's imageList,
     * and session and rootView must already be set. In agenda mode, starIcon and agendaAddLayout
     * must also exist.
     */
    private void bindSessionDetails(final List<String> imageList) {

        SessionRegistrar presentationHelper = new SessionRegistrar(H(), rootView, SessionRegistrar.Kind.session, sessionId, session.get("eventid"));
        boolean isRegistrationRequired = (session.getOrDefault("registrationrequired", "").equals("1") && AgendaManager.getInstance().isRegistrationEnabled());
        hasFullBanner = isRegistrationRequired;

        // The registration block is shown only when registration is required and enabled, and
        // either the helper allows registering or the screen is in agenda mode.
        if ((presentationHelper.canRegister() && isRegistrationRequired) || (inAgenda && isRegistrationRequired )) {

            final Context applicationContext = getContext();
            RelativeLayout sessionFullLayout;

            // inAgenda picks one of two container sets, and the other is hidden, so only one
            // registration block is ever visible.
            if(inAgenda) {
                sessionFullLayout = (RelativeLayout) rootView.findViewById(R.id.session_registration_container);
                rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
            } else {
                sessionFullLayout = (RelativeLayout) rootView.findViewById(R.id.session_registration_container_prev);
                rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
            }
            sessionFullLayout.setVisibility(View.VISIBLE);

            tagContainer = (LinearLayout) rootView.findViewById(R.id.tag_container);
            final Button registerButton;
            if(inAgenda) {
                registerButton = (Button) rootView.findViewById(R.id.session_register_button);
            } else {
                registerButton = (Button) rootView.findViewById(R.id.session_register_button_prev);
            }
            final Button unregisterButton;
            if(inAgenda) {
                unregisterButton = (Button) rootView.findViewById(R.id.session_unregister_button);
            } else {
                unregisterButton = (Button) rootView.findViewById(R.id.session_unregister_button_prev);
            }
            registerButtonView = registerButton;
            unregisterButtonView = unregisterButton;

            if(inAgenda) {
                sessionFullLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                tagContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            // maxItems holds the title font color, not a count. In the non-agenda layout it is the
            // button background and the tag color.
            maxItems = Strings.getColor("titleFontColor");
            backgroundColor = Strings.getColor("titleBackgroundColor");

            if(inAgenda) {
                // The agenda layout's buttons must have GradientDrawable backgrounds, or these
                // casts throw.
                GradientDrawable registerDrawable = (GradientDrawable) registerButton.getBackground();
                GradientDrawable unregisterDrawable = (GradientDrawable) unregisterButton.getBackground();
                registerButton.setTextColor(Strings.getColor("textcolorButtons"));
                registerDrawable.setColor(Strings.getColor("buttonBackgroundColor"));
                unregisterButton.setTextColor(Strings.getColor("textcolorButtons"));
                unregisterDrawable.setColor(Strings.getColor("buttonBackgroundColor"));
                registerButton.setTypeface(null, Typeface.BOLD);
                unregisterButton.setTypeface(null, Typeface.BOLD);
            } else {
                registerButton.setTextColor(backgroundColor);
                unregisterButton.setTextColor(backgroundColor);
                registerButton.setBackgroundColor(maxItems);
                unregisterButton.setBackgroundColor(maxItems);
            }

            // The user counts as registered if any persprog row references this session id.
            boolean isRegistered = Database.countRows("persprog", "sessionid", sessionId) > 0;
            boolean isClosed = session.getOrDefault("isclosed", "").equals("1");
            boolean isFull = session.getOrDefault("isfull", "").equals("1");

            registerButton.setText(Strings.getString("session_action_register"));
            unregisterButton.setText(Strings.getString("session_action_unregister"));

            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In agenda mode a click never reaches the server. It only forwards to
                    // forwardShowEmpty.
                    if(inAgenda) {

                        forwardShowEmpty(SessionDetailFragment.this);

                    } else {
                        // Offline clicks show a toast and send no request. The loading dialog is
                        // shown before the helper call and handed to it along with the handlers.
                        if (NetworkUtils.isOnline(getContext())) {
                            loadingDialog.show();

                            presentationHelper.register(registerButton, dismissHandler, errorHandler, loadingDialog);

                        } else {

                            Toast.makeText(getContext(), Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();

                        }
                    }
                }
            });

            unregisterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(inAgenda) {

                        forwardShowEmpty(SessionDetailFragment.this);

                    } else {

                        if (NetworkUtils.isOnline(getContext())) {
                            loadingDialog.show();
                            presentationHelper.unregister(unregisterButton, dismissHandler, errorHandler, loadingDialog);
                        } else {
                            Toast.makeText(getContext(), Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            if(inAgenda) {

                // Agenda mode replaces the add-to-agenda controls with the registration block.
                starIcon.setVisibility(View.GONE);
                agendaAddLayout.setVisibility(View.GONE);

                if(isFull) {
                    tagContainer.addView(new AgendaActionView(applicationContext, Strings.getString("session_label_full"), accentColor, accentColor, true));
                }
                // In agenda mode the registered state follows isInAgenda, not the persprog lookup
                // used in the other layout.
                if(isInAgenda) {
                    showRegisteredState(registerButton, unregisterButton, tagContainer, isFull);
                } else {
                    if(isFull && isClosed) {
                        unregisterButton.setVisibility(View.GONE);
                        registerButton.setVisibility(View.GONE);
                    }
                    if(!isFull && !isClosed) {
                        showRegistrationRequired(registerButton, unregisterButton, tagContainer);
                    } else {
                        // This unbraced if governs only the if/else just below it. The register
                        // button is hidden whenever the session is full or closed.
                        if(isFull)
                        if(isInAgenda) {
                            unregisterButton.setVisibility(View.VISIBLE);
                        } else {
                            unregisterButton.setVisibility(View.GONE);
                        }
                        registerButton.setVisibility(View.GONE);
                    }
                }

                // This must stay after the state logic above. It overrides every visibility set
                // there and hides both buttons and the tags.
                if(AgendaManager.getInstance().isRegistrationHidden()) {
                    unregisterButton.setVisibility(View.GONE);
                    registerButton.setVisibility(View.GONE);
                    tagContainer.setVisibility(View.GONE);
                }

            } else {
                if (isFull) {
                    tagContainer.addView(new AgendaActionView(applicationContext, Strings.getString("session_label_full"), maxItems, backgroundColor));
                }

                if (isClosed) {
                    tagContainer.addView(new AgendaActionView(applicationContext, Strings.getString("session_label_closed"), maxItems, backgroundColor));
                }

                // In this layout tags are appended in a fixed order: full, closed, then registered
                // or registration required. Buttons are hidden when the session is full or closed
                // and the user is not registered.
                if (isRegistered) {
                    registerButton.setVisibility(View.GONE);
                    unregisterButton.setVisibility(View.VISIBLE);
                    tagContainer.addView(new AgendaActionView(applicationContext, Strings.getString("session_label_registered"), maxItems, backgroundColor));
                } else {
                    if (isFull || isClosed) {
                        registerButton.setVisibility(View.GONE);
                        unregisterButton.setVisibility(View.GONE);
                    } else {
                        registerButton.setVisibility(View.VISIBLE);
                        unregisterButton.setVisibility(View.GONE);
                        tagContainer.addView(new AgendaActionView(applicationContext, Strings.getString("session_label_registrationrequired"), maxItems, backgroundColor));
                    }
                }
            }

        } else {

            rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
        }

        final ViewPager mPager = (ViewPager) rootView.findViewById(R.id.viewerpager);
        // The session's own image comes first, followed by any extra image values stored for this
        // session id.
        if (session.has("imageurl") && !inAgenda) {
            imageList.add(session.get("imageurl"));
            // Single quotes are doubled so the id cannot break out of the SQL literal
            for (DataRecord img : Database.query("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'session' AND parentId == '" + String.valueOf(sessionId).replace("'", "''") + '\'')) {
                imageList.add(img.get("value"));
            }
            if(!inAgenda) {
                mPager.setAdapter(new ImagePagerAdapter(H(), imageList, (LinearLayout) rootView.findViewById(R.id.pager), ImageView.ScaleType.FIT_CENTER));
            }
        }
        // The pager is hidden in agenda mode or when no image was collected.
        if (imageList.size() == 0 || inAgenda) {
            mPager.setVisibility(View.GONE);
        }


        // 00/00/0000 marks a missing date. An unparseable date falls back to the current date
        // rather than leaving the field empty.
        if (session.has("date") && !session.getOrDefault("date", "00/00/0000").equals("00/00/0000")) {
            Date mDate;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                mDate = sdf.parse(session.get("date"));
            } catch (ParseException e) {
                mDate = new Date();

                e.printStackTrace();
            }
            ViewUtils.setText(R.id.date, DateFormats.formatDate(H(), mDate), rootView);
        }

        // If the start or end equals this placeholder timestamp, or the date is the 00/00/0000
        // sentinel, the session has no usable schedule, so both time and date are hidden.
        if (session.getOrDefault("startdate", "").equals("1970-01-01 01:00:00") || session.getOrDefault("enddate", "").equals("1970-01-01 01:00:00") || session.getOrDefault("date", "00/00/0000").equals("00/00/0000")) {
            ViewUtils.hide(R.id.time, rootView);
            ViewUtils.hide(R.id.date, rootView);
        } else {
            // Times may be stored with 'h' as the separator, so "09h30" becomes "09:30" before it
            // is formatted as HH:mm.
            ViewUtils.setText(R.id.time, DateFormats.formatTime(H(), session.getOrDefault("starttime", "").replace('h', ':'), "HH:mm") + " - " + DateFormats.formatTime(H(), session.getOrDefault("endtime", "").replace('h', ':'), "HH:mm") + ' ' + TimeZoneFormatter.format(AppSettings.getInstance().getTimeZone()), rootView);
        }

        final LinearLayout headerLayout = (LinearLayout) rootView.findViewById(R.id.header);
        if(inAgenda) {

            TextView sessionName = (TextView) rootView.findViewById(R.id.name);
            sessionName.setTextColor(Strings.getColor("textcolor"));
            TextView sessionDate = (TextView) rootView.findViewById(R.id.date);
            sessionDate.setTextColor(Strings.getColor("textcolor"));
            TextView sessionTime = (TextView) rootView.findViewById(R.id.time);
            sessionTime.setTextColor(Strings.getColor("textcolor"));
            headerLayout.setBackgroundColor(ResourceHelper.getColor(H(), R.color.white));
            sessionName.setTextSize(18);
            sessionName.setGravity(Gravity.CENTER);
            sessionDate.setPadding(0, 0, 16, 0);
            sessionTime.setPadding(16, 0, 0, 0);
            sessionDate.setGravity(Gravity.END);
            sessionTime.setGravity(Gravity.START);
            sessionDate.setTextSize(13);
            sessionTime.setTextSize(13);
            // The filled star with the remove label marks a session already in the agenda. The
            // grey empty star offers adding it.
            if (isInAgenda){
                starIcon.setImageDrawable(ViewUtils.tintedDrawable(H(), R.drawable.ic_star_filled, Strings.getColor("actionImageOverlayColor")));
                starIcon.setContentDescription(Strings.getString("general_label_remove_agenda"));
            } else {
                starIcon.setImageDrawable(ViewUtils.tintedDrawable(H(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                starIcon.setContentDescription(Strings.getString("general_label_add_agenda"));
            }
            starIcon.setOnClickListener(this);
        } else {

            ((TextView) rootView.findViewById(R.id.name)).setTextColor(Strings.getColor("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.date)).setTextColor(Strings.getColor("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.time)).setTextColor(Strings.getColor("titleFontColor"));
            headerLayout.setBackgroundColor(Strings.getColor("titleBackgroundColor"));
        }
    }

}
