package app.session;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;
import com.aventri.connect2023.R;
import com.google.android.material.snackbar.Snackbar;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.agenda.AgendaManager;
import com.tapcrowd.app.modules.agenda.AgendaTimeHelper;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.Constants;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.DateFormats;
import com.tapcrowd.app.utils.EventSettings;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.TimeZoneFormatter;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.AgendaActionView;
import account.UserSession;
import compat.ColorRes;
import config.Strings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import listeners.AgendaListener;

/**
 * Session detail screen. It also acts as the click listener, the loader callback and the agenda
 * listener for its rows.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AgendaListener
{
    private boolean isLoaded;
    private ImageView starIcon;
    private int requestCode;
    private boolean needsRefresh = false;

    /**
     * Fills one session row from a record. This covers text, theme colours, the star or
     * registration tag, track circles, the click actions and the row heights.
     */
    private void bindSession(final SessionViewHolder sessionViewHolder, final DataRecord dataRecord) {
        sessionViewHolder.nameView.setText(dataRecord.get("name"));
        // Alpha, colours and visibility are set on every branch, so the row's look depends only on
        // this record.
        sessionViewHolder.agendaSessionLayout.setAlpha(1.0f);
        // Any non-null "premium" value selects the premium look. Premium without "extraline" keeps
        // the premium background but uses the regular text colour and icons.
        if (dataRecord.get("premium") != null) {
            sessionViewHolder.agendaSessionLayout.setBackgroundColor(Strings.getThemeColor("premiumCellBgColor"));
            if (dataRecord.get("extraline") != null) {
                // 0 is View.VISIBLE and 8 is View.GONE; these raw values are used throughout.
                sessionViewHolder.premiumExtraLineView.setVisibility(0);
                sessionViewHolder.premiumExtraLineView.setText(dataRecord.get("extraline"));
                sessionViewHolder.nameView.setTextColor(Strings.getThemeColor("premiumCellTextColor"));
                sessionViewHolder.premiumExtraLineView.setTextColor(Strings.getThemeColor("premiumCellTextColor"));
                sessionViewHolder.dateTimeView.setTextColor(Strings.getThemeColor("premiumCellTextColor"));
                sessionViewHolder.locationView.setTextColor(Strings.getThemeColor("premiumCellTextColor"));
                sessionViewHolder.speakersView.setTextColor(Strings.getThemeColor("premiumCellTextColor"));
                sessionViewHolder.speakerImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_inline_speaker1, Strings.getThemeColor("premiumCellTextColor")));
                sessionViewHolder.locationImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_location_agenda1, Strings.getThemeColor("premiumCellTextColor")));
            } else {
                sessionViewHolder.premiumExtraLineView.setVisibility(8);
                sessionViewHolder.nameView.setTextColor(Strings.getThemeColor("textcolor"));
                sessionViewHolder.premiumExtraLineView.setTextColor(Strings.getThemeColor("textcolor"));
                sessionViewHolder.dateTimeView.setTextColor(Strings.getThemeColor("textcolor"));
                sessionViewHolder.locationView.setTextColor(Strings.getThemeColor("textcolor"));
                sessionViewHolder.speakersView.setTextColor(Strings.getThemeColor("textcolor"));
                sessionViewHolder.speakerImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_inline_speaker, Strings.getThemeColor("textcolor")));
                sessionViewHolder.locationImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_location_agenda, Strings.getThemeColor("textcolor")));
            }
        } else {
            sessionViewHolder.premiumExtraLineView.setVisibility(8);
            sessionViewHolder.agendaSessionLayout.setBackgroundColor(ColorRes.getColor(this.getContext(), R.color.white));
            sessionViewHolder.nameView.setTextColor(Strings.getThemeColor("textcolor"));
            sessionViewHolder.premiumExtraLineView.setTextColor(Strings.getThemeColor("textcolor"));
            sessionViewHolder.dateTimeView.setTextColor(Strings.getThemeColor("textcolor"));
            sessionViewHolder.locationView.setTextColor(Strings.getThemeColor("textcolor"));
            sessionViewHolder.speakersView.setTextColor(Strings.getThemeColor("textcolor"));
            sessionViewHolder.speakerImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_inline_speaker2, Strings.getThemeColor("textcolor")));
            sessionViewHolder.locationImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_location_agenda2, Strings.getThemeColor("textcolor")));
        }
        // Stored times may use "h" as the separator, so "09h30" is read as "09:30" before
        // formatting. A missing time is passed on as an empty string.
        sessionViewHolder.dateTimeView.setText(StringUtils.join(
                DateFormats.formatTime(this.getContext(), dataRecord.getOrDefault("starttime", "").replace("h", ":"), "HH:mm"), "-",
                DateFormats.formatTime(this.getContext(), dataRecord.getOrDefault("endtime", "").replace("h", ":"), "HH:mm"),
                TimeZoneFormatter.getTimeZoneName(EventSettings.getSettings().getTimeZone())));
        // Records without "meeting", or with "0", are sessions and take their location from
        // "locationname". Meetings use "location" instead.
        if (dataRecord.getOrDefault("meeting", "0").equals("0")) {
            if (dataRecord.has("locationname")) {
                sessionViewHolder.showLocation(dataRecord.get("locationname"));
            }
            else {
                sessionViewHolder.hideLocation();
            }
        }
        else {
            if (dataRecord.has("location")) {
                sessionViewHolder.showLocation(dataRecord.get("location"));
            }
            else {
                sessionViewHolder.hideLocation();
            }
        }
        // A missing speaker list hides the whole speaker row, icon included.
        if (dataRecord.get("speakernames") != null) {
            sessionViewHolder.speakerLayout.setVisibility(0);
            sessionViewHolder.speakersView.setText(dataRecord.get("speakernames"));
        }
        else {
            sessionViewHolder.speakerLayout.setVisibility(8);
        }
        if (dataRecord.getOrDefault("meeting", "0").equals("0")) {
            // Every non-meeting record must carry "ismyagenda", "registrationrequired", "isfull"
            // and "isclosed", because equalsIgnoreCase is called on them directly and a missing
            // key throws. Any value other than "0" or "1" falls to the last branch and shows the
            // empty star.
            if (dataRecord.get("premium") != null && dataRecord.get("ismyagenda").equalsIgnoreCase("1")) {
                sessionViewHolder.starView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_star_agenda_filled1, Strings.getThemeColor("premiumCellTextColor")));
                sessionViewHolder.starView.setContentDescription(Strings.getString("general_label_remove_agenda"));
            }
            else if (dataRecord.get("premium") != null && dataRecord.get("ismyagenda").equalsIgnoreCase("0")) {
                sessionViewHolder.starView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_star_agenda, ColorRes.getColor(this.getContext(), R.color.dark_grey)));
                sessionViewHolder.starView.setContentDescription(Strings.getString("general_label_add_agenda"));
            }
            else if (dataRecord.get("premium") == null && dataRecord.get("ismyagenda").equalsIgnoreCase("1")) {
                sessionViewHolder.starView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_star_agenda_filled, Strings.getThemeColor("actionImageOverlayColor")));
                sessionViewHolder.starView.setContentDescription(Strings.getString("general_label_remove_agenda"));
            }
            else if (dataRecord.get("premium") == null && dataRecord.get("ismyagenda").equalsIgnoreCase("0")) {
                sessionViewHolder.starView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_star_agenda, ColorRes.getColor(this.getContext(), R.color.dark_grey)));
                sessionViewHolder.starView.setContentDescription(Strings.getString("general_label_add_agenda"));
            }
            else {
                sessionViewHolder.starView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_star_agenda, ColorRes.getColor(this.getContext(), R.color.dark_grey)));
                sessionViewHolder.starView.setContentDescription(Strings.getString("general_label_add_agenda"));
            }
        }
        else {
            // Meetings never show the star.
            sessionViewHolder.starView.setVisibility(8);
        }
        if (dataRecord.getOrDefault("meeting", "0").equals("0")) {
            // A read-only agenda hides the star. The registration check below may hide it as well.
            if (AgendaManager.getInstance().isReadOnly()) {
                sessionViewHolder.starView.setVisibility(8);
            }
            else {
                sessionViewHolder.starView.setVisibility(0);
            }
            if (dataRecord.get("registrationrequired").equalsIgnoreCase("1") && AgendaManager.getInstance().isRegistrationOpen()) {
                if (!AgendaManager.getInstance().isReadOnly()) {
                    sessionViewHolder.tagContainer.setVisibility(0);
                    final boolean isFull = dataRecord.get("isfull").equalsIgnoreCase("1");
                    final boolean isClosed = dataRecord.get("isclosed").equalsIgnoreCase("1");
                    final boolean isInMyAgenda = dataRecord.get("ismyagenda").equalsIgnoreCase("1");
                    // Old tags are cleared first so that rebinding the same holder never stacks a
                    // second tag.
                    sessionViewHolder.tagContainer.removeAllViews();
                    // Only one tag is shown, chosen in this order: full, then closed, then
                    // registered, then registration required.
                    if (isFull) {
                        sessionViewHolder.tagContainer.addView(new AgendaActionView(this.getContext(), sessionViewHolder.labelFull, sessionViewHolder.labelFullTextColor, sessionViewHolder.labelFullBgColor));
                    }
                    else if (isClosed) {
                        sessionViewHolder.tagContainer.addView(new AgendaActionView(this.getContext(), sessionViewHolder.labelClosed, sessionViewHolder.labelClosedTextColor, sessionViewHolder.labelClosedBgColor));
                    }
                    else if (isInMyAgenda) {
                        sessionViewHolder.tagContainer.addView(new AgendaActionView(this.getContext(), sessionViewHolder.labelRegistered, sessionViewHolder.labelRegisteredTextColor, sessionViewHolder.labelRegisteredBgColor));
                    }
                    else if (isClosed || isFull || isInMyAgenda) {
                        sessionViewHolder.tagContainer.setVisibility(8);
                    }
                    else {
                        sessionViewHolder.tagContainer.addView(new AgendaActionView(this.getContext(), sessionViewHolder.labelRegistrationRequired, sessionViewHolder.labelRegistrationRequiredTextColor, sessionViewHolder.labelRegistrationRequiredBgColor));
                    }
                    // A registration tag always takes the place of the star, even though the
                    // star's click listener below is still attached.
                    sessionViewHolder.starView.setVisibility(8);
                }
                else {
                    sessionViewHolder.tagContainer.setVisibility(8);
                }
            }
            else {
                sessionViewHolder.tagContainer.setVisibility(8);
            }
        }
        else {
            sessionViewHolder.tagContainer.setVisibility(8);
            sessionViewHolder.starView.setVisibility(8);
        }
        sessionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // Record values are read when the row is clicked, so "myagenda" reflects any
                // toggle made since the row was bound.
                if (dataRecord.getOrDefault("meeting", "0").equals("1")) {
                    final Intent intent = new Intent();
                    intent.putExtra("id", dataRecord.get("id"));
                    intent.putExtra("isFromAgendaMeeting", true);
                    ActivityLauncher.launch(SessionDetailFragment.this.getContext(), intent, ActivityLauncher.SESSION_DETAIL, Strings.getString("session_title_detail"), ActivityLauncher.LaunchTarget.Activity, false);
                }
                else {
                    final Intent intent = new Intent();
                    intent.putExtra("id", dataRecord.get("id"));
                    intent.putExtra("isFromAgenda", true);
                    intent.putExtra("isChildAgenda", true);
                    intent.putExtra("myagenda", dataRecord.get("ismyagenda"));
                    ActivityLauncher.launch(SessionDetailFragment.this.getContext(), intent, ActivityLauncher.SESSION_DETAIL, Strings.getString("session_title_detail"), ActivityLauncher.LaunchTarget.Activity, false);
                }
            }
        });
        if (dataRecord.getOrDefault("meeting", "0").equals("0")) {
            // This flag is captured when the row is bound, not when it is clicked. After an add,
            // the record is set to "1" and the row is rebound, which installs a new listener that
            // sees the new state.
            final boolean inMyAgenda = dataRecord.get("ismyagenda").equalsIgnoreCase("1");
            // Adds the session to or removes it from the personal agenda
            sessionViewHolder.starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    SessionDetailFragment.refreshSession(SessionDetailFragment.this);
                    final String date = dataRecord.get("date");
                    final String startTime = dataRecord.get("starttime");
                    final String endTime = dataRecord.get("endtime");
                    // Times are converted to the "h" form before being split, so the element at
                    // index 1 is the minutes part. For example, "9:30" becomes "9h30" with minutes
                    // "30". A time that has neither ":" nor "h" throws
                    // ArrayIndexOutOfBoundsException here.
                    final String startValue = startTime.replace(":", "h");
                    final String startMinutes = startValue.split("h")[1];
                    final String endValue = endTime.replace(":", "h");
                    final String endMinutes = endValue.split("h")[1];
                    final String normalizedStart = AgendaTimeHelper.normalizeTime(startValue, startMinutes);
                    final String normalizedEnd = AgendaTimeHelper.normalizeTime(endValue, endMinutes);
                    final boolean isFull = dataRecord.get("isfull").equalsIgnoreCase("1");
                    if (AgendaManager.getInstance().isLoggedIn()) {
                        if (AgendaManager.getInstance().isReadOnly()) {
                            // A duration of 0 is Snackbar.LENGTH_LONG.
                            Snackbar.make(view, Strings.getString("agenda_info_msg_not_allow_to_perform_this_action"), 0).show();
                        }
                        else if (!inMyAgenda) {
                            // The overlap prompt is offered only while hasConflict() is false.
                            // Otherwise an overlapping session is added without asking. The
                            // overlap check runs before the full check, so a full session that
                            // overlaps still gets the replace prompt.
                            if (!AgendaManager.getInstance().hasConflict() && AgendaManager.getInstance().hasScheduleConflict(date, normalizedStart, normalizedEnd)) {
                                final List<DataRecord> conflictingSessions = AgendaManager.getInstance().getConflictingSessions(date, normalizedStart, normalizedEnd);
                                // The boolean is true on the logged-in path and false on the
                                // online, not-logged-in path. The removal calls below pass it the
                                // same way.
                                SessionDetailFragment.forwardConfirmReplace(SessionDetailFragment.this, conflictingSessions, true, Strings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), dataRecord);
                                return;
                            }
                            if (isFull) {
                                Snackbar.make(view, Strings.getString("session_label_full"), 0).show();
                                return;
                            }
                            // The flag must be set to "1" before saving and rebinding. The rebind
                            // then draws the filled star and the new listener treats the session
                            // as already added.
                            dataRecord.values.put("ismyagenda", "1");
                            // When logged in, an added session is stored through
                            // saveAgendaLocally. The online path below uses addToAgenda instead.
                            SessionDetailFragment.this.saveAgendaLocally(dataRecord, false);
                            SessionDetailFragment.forwardBindSession(SessionDetailFragment.this, sessionViewHolder, dataRecord);
                        }
                        else {
                            // Removal goes through a confirmation with a one-item list. The holder
                            // is passed so the row can be redrawn afterwards.
                            final List<DataRecord> list = new ArrayList<DataRecord>();
                            list.add(dataRecord);
                            SessionDetailFragment.forwardApplyList(SessionDetailFragment.this, list, true, Strings.getString("agenda_remove_alert_message"), true, sessionViewHolder);
                        }
                    }
                    else if (NetworkUtils.isNetworkAvailable(SessionDetailFragment.this.getContext())) {
                        if (AgendaManager.getInstance().isReadOnly()) {
                            Snackbar.make(view, Strings.getString("agenda_info_msg_not_allow_to_perform_this_action"), 0).show();
                            SessionDetailFragment.forwardHideProgress(SessionDetailFragment.this);
                        }
                        else if (UserSession.getCurrentUser(SessionDetailFragment.this.getContext()) != null && UserSession.getCurrentUser(SessionDetailFragment.this.getContext()).get("id") != null) {
                            if (!inMyAgenda) {
                                if (!AgendaManager.getInstance().hasConflict() && AgendaManager.getInstance().hasScheduleConflict(date, normalizedStart, normalizedEnd)) {
                                    final List<DataRecord> conflictingSessions2 = AgendaManager.getInstance().getConflictingSessions(date, normalizedStart, normalizedEnd);
                                    SessionDetailFragment.forwardConfirmReplace(SessionDetailFragment.this, conflictingSessions2, false, Strings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), dataRecord);
                                    SessionDetailFragment.forwardHideProgress(SessionDetailFragment.this);
                                    return;
                                }
                                if (isFull) {
                                    Snackbar.make(view, Strings.getString("session_label_full"), 0).show();
                                    SessionDetailFragment.forwardHideProgress(SessionDetailFragment.this);
                                    return;
                                }
                                dataRecord.values.put("ismyagenda", "1");
                                SessionDetailFragment.this.addToAgenda(dataRecord);
                                SessionDetailFragment.forwardBindSession(SessionDetailFragment.this, sessionViewHolder, dataRecord);
                            }
                            else {
                                final List<DataRecord> sessions = new ArrayList<DataRecord>();
                                sessions.add(dataRecord);
                                SessionDetailFragment.forwardApplyList(SessionDetailFragment.this, sessions, false, Strings.getString("agenda_remove_alert_message"), true, sessionViewHolder);
                            }
                        }
                        else {
                            SessionDetailFragment.this.loadSession();
                            SessionDetailFragment.forwardHideProgress(SessionDetailFragment.this);
                        }
                    }
                    else {
                        // When offline and not logged in, only the message is shown and the agenda
                        // is left unchanged.
                        Snackbar.make(view, Strings.getString(Constants.noNetworkError), 0).show();
                    }
                    // These lines are reached on every path except the early returns for overlap
                    // and full sessions, so those two cases do not set needsRefresh or the flag.
                    // The offline path does set them.
                    SessionDetailFragment.this.needsRefresh = true;
                    SessionDetailFragment.forwardSetFlag(SessionDetailFragment.this, true);
                }
            });
        }
        // Measuring with 0 for both specs (UNSPECIFIED) gives the view's natural height before
        // layout has run. That height feeds the row and side-line sizing below.
        sessionViewHolder.agendaSessionLayout.measure(0, 0);
        final int measuredHeight = sessionViewHolder.agendaSessionLayout.getMeasuredHeight();
        final String tracksColor = dataRecord.get("trackscolor");
        String[] trackColors = null;
        if (tracksColor != null) {
            // The field is a comma-separated list of colour strings. For example, "#FF0000,
            // #00FF00" gives two circles, and each entry is trimmed before parsing. Trailing empty
            // entries are dropped by split, so "#FF0000,," gives one circle. An entry that
            // Color.parseColor cannot read throws IllegalArgumentException.
            trackColors = tracksColor.split(",");
        }
        List<String> trackList = new LinkedList<String>();
        if (trackColors != null && trackColors.length > 0) {
            trackList = new LinkedList<String>(Arrays.asList(trackColors));
        }
        // Up to five track colour circles, black where a colour is blank
        if (trackList.size() > 0) {
            final int defaultColor = ColorRes.getColor(this.getContext(), R.color.black);
            // Only the first five colours are drawn, and entries past the fifth are ignored. Blank
            // entries in the middle are drawn black.
            if (trackList.size() >= 5) {
                sessionViewHolder.trackCircle1.setColor(StringUtils.isBlank(trackList.get(0)) ? defaultColor : Color.parseColor(trackList.get(0).trim()));
                sessionViewHolder.trackCircle2.setColor(StringUtils.isBlank(trackList.get(1)) ? defaultColor : Color.parseColor(trackList.get(1).trim()));
                sessionViewHolder.trackCircle3.setColor(StringUtils.isBlank(trackList.get(2)) ? defaultColor : Color.parseColor(trackList.get(2).trim()));
                sessionViewHolder.trackCircle4.setColor(StringUtils.isBlank(trackList.get(3)) ? defaultColor : Color.parseColor(trackList.get(3).trim()));
                sessionViewHolder.trackCircle5.setColor(StringUtils.isBlank(trackList.get(4)) ? defaultColor : Color.parseColor(trackList.get(4).trim()));
                sessionViewHolder.trackColor1View.setVisibility(0);
                sessionViewHolder.trackColor2View.setVisibility(0);
                sessionViewHolder.trackColor3View.setVisibility(0);
                sessionViewHolder.trackColor4View.setVisibility(0);
                sessionViewHolder.trackColor5View.setVisibility(0);
            }
            else if (trackList.size() == 4) {
                sessionViewHolder.trackCircle1.setColor(StringUtils.isBlank(trackList.get(0)) ? defaultColor : Color.parseColor(trackList.get(0).trim()));
                sessionViewHolder.trackCircle2.setColor(StringUtils.isBlank(trackList.get(1)) ? defaultColor : Color.parseColor(trackList.get(1).trim()));
                sessionViewHolder.trackCircle3.setColor(StringUtils.isBlank(trackList.get(2)) ? defaultColor : Color.parseColor(trackList.get(2).trim()));
                sessionViewHolder.trackCircle4.setColor(StringUtils.isBlank(trackList.get(3)) ? defaultColor : Color.parseColor(trackList.get(3).trim()));
                sessionViewHolder.trackColor1View.setVisibility(0);
                sessionViewHolder.trackColor2View.setVisibility(0);
                sessionViewHolder.trackColor3View.setVisibility(0);
                sessionViewHolder.trackColor4View.setVisibility(0);
                sessionViewHolder.trackColor5View.setVisibility(8);
            }
            else if (trackList.size() == 3) {
                sessionViewHolder.trackCircle1.setColor(StringUtils.isBlank(trackList.get(0)) ? defaultColor : Color.parseColor(trackList.get(0).trim()));
                sessionViewHolder.trackCircle2.setColor(StringUtils.isBlank(trackList.get(1)) ? defaultColor : Color.parseColor(trackList.get(1).trim()));
                sessionViewHolder.trackCircle3.setColor(StringUtils.isBlank(trackList.get(2)) ? defaultColor : Color.parseColor(trackList.get(2).trim()));
                sessionViewHolder.trackColor1View.setVisibility(0);
                sessionViewHolder.trackColor2View.setVisibility(0);
                sessionViewHolder.trackColor3View.setVisibility(0);
                sessionViewHolder.trackColor4View.setVisibility(8);
                sessionViewHolder.trackColor5View.setVisibility(8);
            }
            else if (trackList.size() == 2) {
                sessionViewHolder.trackCircle1.setColor(StringUtils.isBlank(trackList.get(0)) ? defaultColor : Color.parseColor(trackList.get(0).trim()));
                sessionViewHolder.trackCircle2.setColor(StringUtils.isBlank(trackList.get(1)) ? defaultColor : Color.parseColor(trackList.get(1).trim()));
                sessionViewHolder.trackColor1View.setVisibility(0);
                sessionViewHolder.trackColor2View.setVisibility(0);
                sessionViewHolder.trackColor3View.setVisibility(8);
                sessionViewHolder.trackColor4View.setVisibility(8);
                sessionViewHolder.trackColor5View.setVisibility(8);
            }
            else if (trackList.size() == 1) {
                sessionViewHolder.trackCircle1.setColor(StringUtils.isBlank(trackList.get(0)) ? defaultColor : Color.parseColor(trackList.get(0).trim()));
                sessionViewHolder.trackColor1View.setVisibility(0);
                sessionViewHolder.trackColor2View.setVisibility(8);
                sessionViewHolder.trackColor3View.setVisibility(8);
                sessionViewHolder.trackColor4View.setVisibility(8);
                sessionViewHolder.trackColor5View.setVisibility(8);
            }
            else {
                sessionViewHolder.trackCircle1.setColor(ColorRes.getColor(this.getContext(), R.color.grey));
                sessionViewHolder.trackColor1View.setVisibility(0);
                sessionViewHolder.trackColor2View.setVisibility(8);
                sessionViewHolder.trackColor3View.setVisibility(8);
                sessionViewHolder.trackColor4View.setVisibility(8);
            }
        }
        else {
            sessionViewHolder.trackCircle1.setColor(ColorRes.getColor(this.getContext(), R.color.grey));
            sessionViewHolder.trackColor1View.setVisibility(0);
            sessionViewHolder.trackColor2View.setVisibility(8);
            sessionViewHolder.trackColor3View.setVisibility(8);
            sessionViewHolder.trackColor4View.setVisibility(8);
            sessionViewHolder.trackColor5View.setVisibility(8);
        }
        ((GradientDrawable)((LayerDrawable)sessionViewHolder.trackColor1View.getDrawable()).findDrawableByLayerId(R.id.track_border_circle)).setColor(ColorRes.getColor(this.getContext(), R.color.white));
        sessionViewHolder.detailsView.measure(0, 0);
        final int measuredHeight2 = sessionViewHolder.detailsView.getMeasuredHeight();
        int height;
        // The taller of the layout and the details block is used. The padding is in raw pixels: a
        // 120 height gives a row of 165 and a side line of 150.
        if (measuredHeight > measuredHeight2) {
            height = measuredHeight;
        }
        else {
            height = measuredHeight2;
        }
        sessionViewHolder.agendaSessionLayout.getLayoutParams().height = height + 45;
        final ViewGroup.LayoutParams layoutParams = sessionViewHolder.sideLineView.getLayoutParams();
        layoutParams.height = height + 30;
        // The colour is ARGB: 0x66 alpha (about 40%) over light grey.
        sessionViewHolder.sideLineView.setBackground(ViewUtils.createRoundedBackground(0x66CCCCCC));
        sessionViewHolder.sideLineView.requestLayout();
        // For meetings the side line is resized again from the meeting icon's height, replacing
        // the value set above. The details block is hidden.
        if (dataRecord.getOrDefault("meeting", "0").equals("1")) {
            sessionViewHolder.meetingImageView.setVisibility(0);
            sessionViewHolder.meetingImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_timeline_meeting, Strings.getThemeColor("actionImageOverlayColor")));
            sessionViewHolder.detailsView.setVisibility(8);
            sessionViewHolder.meetingImageView.measure(0, 0);
            final int measuredHeight3 = sessionViewHolder.meetingImageView.getMeasuredHeight();
            int meetingHeight;
            if (measuredHeight > measuredHeight3) {
                meetingHeight = measuredHeight;
            }
            else {
                meetingHeight = measuredHeight3;
            }
            sessionViewHolder.sideLineView.getLayoutParams().height = meetingHeight + 30;
            sessionViewHolder.sideLineView.requestLayout();
        }
        else {
            sessionViewHolder.meetingImageView.setVisibility(8);
            sessionViewHolder.detailsView.setVisibility(0);
        }
    }
}
