package app.session;

import agenda.AgendaListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import com.aventri.connect2023.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.agenda.AgendaRequestObject;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.EventManager;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;
import com.tapcrowd.app.views.AddAgendaConfirmDialog;
import com.tapcrowd.app.views.AgendaRowView;
import database.Database;
import java.util.ArrayList;
import java.util.List;
import localization.Strings;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>,
        AgendaListener {

    private ImageView starIcon;
    private boolean isLoaded;

    private LinearLayout tagContainer;
    private TextView nameView;
    View rootView;
    private int resultCode;
    private boolean isInAgenda;
    private boolean hasFullBanner;
    private boolean inAgenda;


    private TextView ratingDescriptionView;


    /**
     * isRemove chooses between removing each record and starting its status loader. holder is only
     * used when isMove is set.
     */
    private void showConfirmDialog(final List<DataRecord> recordsList,
                                   final boolean isRemove, String message, boolean isMove, final SessionViewHolder holder) {
        AddAgendaConfirmDialog.OnPositiveClickListener confirmListener = new AddAgendaConfirmDialog.OnPositiveClickListener() {

            @Override
            public void onPositiveClick(View victim, AddAgendaConfirmDialog dialog) {
                // Restyling happens only for an agenda entry with a full banner, and never during
                // a move.
                if (inAgenda) {
                    if (hasFullBanner && !isMove) {
                        styleSessionViews(SessionDetailFragment.this, nameView, ratingDescriptionView, tagContainer);
                    }
                }

                // During a move the star image is left as it is, but its content description is
                // still reset to "add".
                if (!isMove) {
                    starIcon.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                }
                starIcon.setContentDescription(Strings.getString("general_label_add_agenda"));
                for (DataRecord rec : recordsList) {
                    if (isRemove) {
                        removeFromAgenda(rec, null);
                    } else {
                        startAgendaStatusLoader(rec, null);
                    }
                    // A moved record is marked out of the agenda locally and rebound, so the
                    // holder shows the new state at once.
                    if (isMove) {
                        rec.values.put("ismyagenda", "0");
                        bindSession(SessionDetailFragment.this, holder, rec);
                    }

                }
                // The dialog is dismissed only after every record has been processed.
                dialog.dismiss();
            }
        };

        AddAgendaConfirmDialog.OnNegativeClickListener cancelListener = new AddAgendaConfirmDialog.OnNegativeClickListener() {

            @Override
            public void onNegativeClick(View victim, AddAgendaConfirmDialog dialog) {
                // Progress is hidden only when a dialog instance is passed in.
                if (dialog != null) {
                    dialog.dismiss();
                    forwardHideProgress(SessionDetailFragment.this);
                }
            }
        };
        AgendaRowView.showAlert(getHostActivity(),
                false, message, "",
                Strings.getString("general_alert_button_yes"),
                Strings.getString("general_alert_button_no"),
                confirmListener, cancelListener);
    }

    /**
     * Every record is flagged out of the agenda before it is passed on, together with
     * nextSessionAgenda.
     */
    private void showRemoveDialog(final List<DataRecord> recordsList,
                                  final boolean isRemove, String message, final DataRecord nextSessionAgenda) {
        AddAgendaConfirmDialog.OnPositiveClickListener confirmListener = new AddAgendaConfirmDialog.OnPositiveClickListener() {

            @Override
            public void onPositiveClick(View victim, AddAgendaConfirmDialog dialog) {
                // The star is reset to the empty, grey state before the records are processed.
                starIcon.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                starIcon.setContentDescription(Strings.getString("general_label_add_agenda"));
                for (DataRecord rec : recordsList) {
                    rec.values.put("ismyagenda", "0");
                    if (isRemove) {
                        removeFromAgenda(rec, nextSessionAgenda);
                    } else {
                        startAgendaStatusLoader(rec, nextSessionAgenda);
                    }
                    dialog.dismiss();
                }

            }
        };

        AddAgendaConfirmDialog.OnNegativeClickListener cancelListener = new AddAgendaConfirmDialog.OnNegativeClickListener() {

            @Override
            public void onNegativeClick(View victim, AddAgendaConfirmDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                    forwardHideProgress(SessionDetailFragment.this);
                }
            }
        };

        AgendaRowView.showAlert(getHostActivity(),
                false, message, "",
                Strings.getString("general_alert_button_yes"),
                Strings.getString("general_alert_button_no"),
                confirmListener, cancelListener);
    }


    /**
     * userId also serves as the loader id, so each user id maps to a single loader. Offline, no
     * request is made.
     */
    private void loadAgendaData(boolean needToShowProgress, int userId) {
        if (needToShowProgress) {
            setLoading();
        }
        if (NetworkUtils.isOnline(getHostActivity())) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            // The request is scoped to the current event id.
            params.add(new ParcelableNameValuePair(
                    "eventid",
                    EventManager.getInstance().getEventId()));

            AgendaRequestObject userAgendaRequestObject = new AgendaRequestObject(params,
                    false);

            AsyncInputOperations data = new AsyncInputOperations(userId,
                    userAgendaRequestObject);
            Bundle loaderParams = new Bundle();
            loaderParams.putParcelable("agendaRequestObject", data);
            // an existing loader is restarted, otherwise a new one is created
            if (getHostActivity().urwoiwwqwpeowwx().getLoader(userId) != null) {
                getHostActivity().urwoiwwqwpeowwx().kvnkasjvnaksdsj(userId, loaderParams, this)
                        .skjfnskeroirteq();
            } else {
                getHostActivity().urwoiwwqwpeowwx()
                        .wergeegkjgrgern(userId, loaderParams, this)
                        .skjfnskeroirteq();
            }
        }
    }

    /**
     * The status comes from isInAgenda, which is a separate field from inAgenda. The same code
     * 6989 is set on the activity and passed to sendResult.
     */
    private void finishWithResult(boolean needToReload) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("AGENDA_KEY_REFRESH_DATA", needToReload);
        returnIntent.putExtra("AGENDA_KEY_STATUS", isInAgenda);
        getHostActivity().setResult(6989, returnIntent);

        sendResult(6989, returnIntent);
    }


    /**
     * Mode "1" binds the rating row and mode "2" binds the review row. Any other mode leaves all
     * views as they were.
     */
    private void bindRatingView(final String mode, final DataRecord rec) {
        if ("1".equals(mode)) {
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_review_agenda)
                    .setVisibility(View.GONE);
            rootView.findViewById(R.id.view_rating)
                    .setVisibility(View.VISIBLE);
            // The rating row carries rec as its tag, so the shared click handler can tell which
            // record was tapped.
            rootView.findViewById(R.id.view_rating)
                    .setOnClickListener(this);
            rootView.findViewById(R.id.view_rating)
                    .setTag(rec);

            rootView.findViewById(R.id.view_rating_separator_top)
                    .setBackgroundColor(Color.parseColor("#f4f6f8"));
            RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rb_speaker);

            LayerDrawable ratingBarDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
            int drawableLayers = ratingBarDrawable.getNumberOfLayers();
            // The half-opacity color keeps the text color's RGB and replaces its alpha. For
            // example, 0xFF336699 gives the hex string "ff336699", which becomes "336699" after
            // its first two digits are dropped, and then "#7F336699".
            int textColor = Strings.getColor("textcolor");

            // text color at half opacity
            int speakerRating = Color.parseColor("#7F" + Integer.toHexString(textColor)
                    .substring(2));

            // Layer 2 gets the action overlay color. Layer 1 is filtered with color 0 in SRC_IN
            // mode, so it draws as transparent. Every other layer gets the half-opacity text
            // color.
            for (int i = 0; i < drawableLayers; i++) {
                if (i == 2) {
                    ratingBarDrawable.getDrawable(i).setColorFilter(Strings.getColor("actionImageOverlayColor"), PorterDuff.Mode.SRC_ATOP);
                } else if (i == 1) {
                    ratingBarDrawable.getDrawable(i).setColorFilter(0, PorterDuff.Mode.SRC_IN);
                } else {
                    ratingBarDrawable.getDrawable(i).setColorFilter(speakerRating, PorterDuff.Mode.SRC_ATOP);
                }
            }

            TextView tv_rating_value = (TextView) rootView.findViewById(R.id.tv_rating_value);
            tv_rating_value.setTextColor(textColor);

            TextView tv_rating_description = (TextView) rootView.findViewById(R.id.tv_rating_description);

            tv_rating_description.setTextColor(speakerRating);


            rootView.findViewById(R.id.image_view_arrow).setVisibility(View.GONE);

            DataRecord ratingRow = Database.getFirstRow(
                    "ratingsnreviewssettings", "eventid",
                    EventManager.getInstance().getEventId());
            // A missing setting defaults to "1", which shows other users' ratings.
            String showOtherUserReviews = ratingRow.get(
                    "showratings", "1");
            boolean showRating = showOtherUserReviews.equals("1");

            String average = "";
            if(rec != null){
                average = rec.get("averagerating", "0.0");
            }
            String averageRating = average;
            String numberOfRatesText = "";
            String deviceRated = "";
            if(rec != null){
                deviceRated = rec.get("deviceid", "");
            }
            String deviceRate = deviceRated;
            String ownRating = "";
            if(rec != null){
                ownRating = rec.get("ownrating", "");
            }
            String rate = "";
            if(rec != null){
                rate = rec.get("numberofrates", "");
            }
            String numberOfRates = rate;

            // An empty, "0.0" or "0" average counts as no ratings. A null rec leaves every value
            // empty, so it always ends up in the "no rating yet" branch.
            if (!StringUtils.isEmpty(averageRating) && !"0.0".equals(averageRating)
                    && !"0".equals(averageRating)) {

                // A non-zero own rating wins. Otherwise an empty deviceid means this device has
                // not rated yet, and a non-empty one shows only the rating count.
                if (!StringUtils.isEmpty(ownRating)
                        && !"0.0".equals(ownRating)
                        && !"0".equals(ownRating)) {
                    numberOfRatesText = showRating ? String.format(Strings.getString("session_action_label_rate_you_rated_android"), numberOfRates, ownRating)
                            : String.format(Strings.getString("rating_label_you_rated_android"), ownRating);
                } else {
                    if (StringUtils.isEmpty(deviceRate)) {
                        numberOfRatesText = showRating ? String.format(Strings.getString("session_action_label_rate_not_rated_yet_android"), numberOfRates)
                                : Strings.getString("rating_lable_you_not_rated_yet");
                    } else {
                        numberOfRatesText = showRating ? String.format(Strings.getString("rating_label_ratings_android"), numberOfRates) : "";
                    }


                }

                // An unparseable average leaves the bar at 0 while the raw text is still shown.
                float rateValue = 0.0f;
                try {
                    rateValue = Float.valueOf(averageRating);
                } catch (NumberFormatException e) {

                }

                // With other users' ratings hidden, the bar and value show only the own rating. An
                // empty own rating gives a 0 bar and empty value text.
                if(showRating){
                    ratingBar.setRating(rateValue);
                    tv_rating_value.setVisibility(View.VISIBLE);
                    tv_rating_value.setText(averageRating);
                }else {
                    float ownRateValue = 0.0f;
                    try {
                        ownRateValue = Float.parseFloat(ownRating);
                    } catch (NumberFormatException e) {
                        // not rated yet
                    }
                    ratingBar.setRating(ownRateValue);
                    tv_rating_value.setVisibility(View.VISIBLE);
                    tv_rating_value.setText(ownRating);
                }

                tv_rating_description.setText(numberOfRatesText);
            } else {
                ratingBar.setRating(0);
                if (showRating) {
                    tv_rating_description.setText(Strings.getString("session_label_no_rating_yet"));
                } else {
                    tv_rating_description.setText(Strings.getString("rating_lable_you_not_rated_yet"));
                }

            }
        } else if("2".equals(mode)) {
            // review mode
            rootView.findViewById(R.id.view_review_rating)
                    .setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating_separator_top)
                    .setBackgroundColor(Color.parseColor("#f4f6f8"));
            rootView.findViewById(R.id.view_rating).setVisibility(View.GONE);

            int overlayColor = Strings.getColor("actionImageOverlayColor");
            final View reviewContainer;
            final TextView tv_review;
            final ImageView iv_edit;
            final Drawable notesIconDrawable;
            // The agenda and non-agenda review variants are exclusive. The unused one is hidden so
            // that only one review row is ever visible.
            if (inAgenda) {
                rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
                reviewContainer = rootView.findViewById(R.id.view_review_agenda);
                tv_review = (TextView) rootView.findViewById(R.id.tv_review_agenda);
                iv_edit = (ImageView) rootView.findViewById(R.id.iv_edit_agenda);
                notesIconDrawable = ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_notes_agenda, overlayColor);
            } else {
                rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);
                reviewContainer = rootView.findViewById(R.id.view_review);
                tv_review = (TextView) rootView.findViewById(R.id.tv_review);
                iv_edit = (ImageView) rootView.findViewById(R.id.iv_edit);
                notesIconDrawable = ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_notes_nav, overlayColor);
            }

            reviewContainer.setVisibility(View.VISIBLE);
            // The review container carries rec as its tag for the shared click handler.
            reviewContainer.setTag(rec);
            reviewContainer.setOnClickListener(this);

            tv_review.setTextColor(Strings.getColor("textcolor"));
            tv_review.setText(Strings.getString("rating_cell_label_review"));

            iv_edit.setImageDrawable(notesIconDrawable);
        }
    }


}
