/*
 * Screen for writing a question to an event, a session or one speaker, and sending it through two
 * loaders that share one set of callbacks. onCreateView reads the arguments, binds the views in
 * setupViews and then calls loadSpeakers. loadSpeakers either looks up one fixed speaker directly
 * or starts loader 10002, whose list arrives in onLoadFinished and fills the speaker row and
 * picker. The send menu item is validated in onOptionsItemSelected, and sendQuestion then builds
 * the request parameters and starts loader 10001. A successful response posts message 2 to the
 * handler, which closes the screen; the anonymous, loggedIn and showNameFields flags are shared by
 * layout, validation and request building.
 */
package app.question;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.connect2023.R;
import com.google.android.material.snackbar.Snackbar;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;
import com.tapcrowd.app.modules.askaquestion.QuestionRequestObject;
import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.utils.Constants;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.ImageLoader;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.TextFormatter;
import com.tapcrowd.app.utils.Tracker;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.RoundedImageView;

import localization.Strings;
import user.UserSession;
import database.Database;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the anonymous checkbox and the speaker arrow, and as callbacks for
 * both loaders, which are told apart by loader id.
 */
public class AddQuestionFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object> {

    private View rootView;
    private EditText questionInput, nameInput, companyInput;
    private ImageView anonymousCheckbox, arrowDown;
    private TextView speakerNameView, nameLabel, companyLabel, questionerNameCenter;
    private RelativeLayout detailLayout, anonymousLayout, dataInputLayout, speakerLayout;
    /**
     * submitting blocks a second send while one is in flight and is cleared only on a failed
     * response; showNameFields is recomputed by updateVisibility; trackingSent limits tracking to
     * one event per send attempt.
     */
    private boolean anonymous, submitting, loggedIn, showNameFields, trackingSent;
    private Dialog speakerDialog;
    /**
     * Set only when a speakerid argument is given.
     */
    private DataRecord speakerById = null;
    private String speakerId, eventId, sessionId;
    private boolean anonymousAllowed = false;

    /**
     * Replaced by the loader result. When it holds more than one speaker, an extra all-speakers
     * row is inserted at index 0, so picker positions index straight into this list.
     */
    private List<DataRecord> speakers = new ArrayList<>();
    /**
     * Stays null until a speaker is loaded or picked; sendQuestion adds a speakerid only when this
     * is set.
     */
    private DataRecord selectedSpeaker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called and the send item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 9000 is the id that onOptionsItemSelected checks to start a send.
        MenuItem sendQuestion = menu.add(0, 9000, 0, Strings.translate(Constants.ACTION_SEND));
        sendQuestion.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fromHtml overload that takes flags exists only from API 24 (N), so older devices use
        // the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitleText()));
        } else {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitleText(), Html.FROM_HTML_MODE_LEGACY));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_question, null, false);

        //read the arguments
        speakerId = getArguments().getString("speakerid");
        eventId = getArguments().getString("eventid");
        sessionId = getArguments().getString("sessionid");
        // Bundle.getBoolean returns false when the key is absent, so anonymous posting is off by
        // default.
        anonymousAllowed = getArguments().getBoolean("anonymous");

        //check if the user is logged in
        loggedIn = UserSession.isLoggedIn(getActivity());

        //set up the views
        setupViews(rootView);

        //load the speakers of the session or the event
        loadSpeakers();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //throw out references
        questionInput = null;
        companyInput = null;
        nameInput = null;
        anonymousCheckbox = null;
        arrowDown = null;
        detailLayout = null;
        speakerLayout = null;
        anonymousLayout = null;
        dataInputLayout = null;
        companyLabel = null;
        nameLabel = null;
        speakerNameView = null;
        questionerNameCenter = null;
        speakerDialog = null;
        rootView = null;
    }


    /**
     * Lists the speakers in the picker dialog. A tapped row writes the selection back into the
     * fragment's fields and closes the dialog.
     */
    private class SpeakerListAdapter extends RecyclerView.Adapter<SpeakerListAdapter.SpeakerViewHolder> {

        private List<DataRecord> speakers;

        public SpeakerListAdapter(List<DataRecord> speakerList) {
            speakers = speakerList;
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, int position) {
            DataRecord speaker = speakers.get(position);
            // The synthetic all-speakers row carries only a name value, with no firstname.
            final String speakerName = StringUtils.fullName(speaker.get("firstname"), speaker.get("name"));

            // Names may hold HTML, so they are rendered to plain text and cleaned before display.
            holder.nameText.setText(TextFormatter.clean(Html.fromHtml(speakerName).toString()));
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_speaker_list_item, parent, false);
            return new SpeakerViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return speakers.size();
        }

        class SpeakerViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText;

            public SpeakerViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Indexes the fragment's list, which is the same object the adapter was
                        // built from, so position 0 can be the all-speakers row.
                        selectedSpeaker = AddQuestionFragment.this.speakers.get(getAdapterPosition());
                        speakerNameView.setText(StringUtils.fullName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name")));
                        // The dialog is dismissed; a new Dialog is created each time the picker
                        // opens.
                        speakerDialog.dismiss();
                    }
                });
                this.nameText = (TextView) itemView.findViewById(R.id.text_view_speaker_name);
                ViewUtils.applyFont(nameText);
                // Row text takes the configured text colour and the row background is cleared.
                ViewUtils.setTextColor(R.id.text_view_speaker_name, Strings.getColor("textcolor"), itemView);
                itemView.setBackgroundColor(Color.TRANSPARENT); //transparent
            }

        }
    }

    /**
     * Binds the views, applies fonts, colours and translated labels, and wires the click
     * listeners. For a logged-in user it also fills the profile header with a picture or initials,
     * the name and the company.
     */
    private void setupViews(final View v) {
        final RoundedImageView profileImage = (RoundedImageView) v.findViewById(R.id.rounded_image_attendee);
        profileImage.setContentDescription("general_label_image");

        TextView fullname = (TextView) v.findViewById(R.id.tv_name_attendee);
        TextView companyname = (TextView) v.findViewById(R.id.tv_company_name_attendee);
        nameInput = (EditText) v.findViewById(R.id.et_name_attendee);
        companyInput = (EditText) v.findViewById(R.id.et_company_attendee);
        anonymousCheckbox = (ImageView) v.findViewById(R.id.image_button_checked_anonymous);
        arrowDown = (ImageView) v.findViewById(R.id.iv_arrow_down);
        speakerNameView = (TextView) v.findViewById(R.id.tv_speaker_name);
        dataInputLayout = (RelativeLayout) v.findViewById(R.id.rel_attendee_data_input);
        detailLayout = (RelativeLayout) v.findViewById(R.id.rel_attendee_detail);
        final TextView profileInitial = (TextView) v.findViewById(R.id.tv_profile_initial);
        anonymousLayout = (RelativeLayout) v.findViewById(R.id.rel_attendee_anonynmous);
        nameLabel = (TextView) v.findViewById(R.id.tv_label_name);
        companyLabel = (TextView) v.findViewById(R.id.tv_label_company);
        TextView speakerLabel = (TextView) v.findViewById(R.id.tv_speaker);
        TextView postQuestionAnonymous = (TextView) v.findViewById(R.id.tv_post_question_anonymously);
        questionInput = (EditText) v.findViewById(R.id.tv_question);
        speakerLayout = (RelativeLayout) v.findViewById(R.id.rel_show_speakers);
        questionerNameCenter = (TextView) v.findViewById(R.id.tv_questioner_name_center);

        ViewUtils.applyFont(fullname);
        ViewUtils.applyFont(companyname);
        ViewUtils.applyFont(nameInput);
        ViewUtils.applyFont(companyInput);
        ViewUtils.applyFont(speakerNameView);
        ViewUtils.applyFont(nameLabel);
        ViewUtils.applyFont(companyLabel);
        ViewUtils.applyFont(speakerLabel);
        ViewUtils.applyFont(postQuestionAnonymous);
        ViewUtils.applyFont(questionInput);
        ViewUtils.applyFont(questionerNameCenter);


        ViewUtils.setTextColor(R.id.tv_name_attendee, Strings.getColor("textcolor"), v);

        ViewUtils.setTextColor(R.id.tv_company_name_attendee, Strings.getColor("textcolor"), v);

        ViewUtils.setTextColor(R.id.et_name_attendee, Strings.getColor("textcolor"), v);

        ViewUtils.setTextColor(R.id.et_company_attendee, Strings.getColor("textcolor"), v);

        ViewUtils.setTextColor(R.id.tv_speaker_name, Strings.getColor("textcolor"), v);

        ViewUtils.setTextColor(R.id.tv_label_name, Strings.getColor("textcolor"), v);

        ViewUtils.setTextColor(R.id.tv_label_company, Strings.getColor("textcolor"), v);

        ViewUtils.setTextColor(R.id.tv_post_question_anonymously, Strings.getColor("textcolor"), v);

        ViewUtils.setTextColor(R.id.tv_question, Strings.getColor("textcolor"), v);

        ViewUtils.setTextColor(R.id.tv_questioner_name_center, Strings.getColor("textcolor"), v);


        nameLabel.setText(Strings.translate(Constants.LABEL_NAME));
        companyLabel.setText(Strings.translate(Constants.LABEL_COMPANY));
        speakerLabel.setText(Strings.translate(Constants.LABEL_SPEAKER));
        postQuestionAnonymous.setText(Strings.translate(Constants.LABEL_POST_ANONYMOUSLY));
        questionInput.setHint(Strings.translate(Constants.HINT_QUESTION));

        v.setBackgroundColor(Color.TRANSPARENT);

        //set listeners
        anonymousCheckbox.setOnClickListener(this);
        arrowDown.setOnClickListener(this);
        arrowDown.setContentDescription("general_action_filter");

        // For logged-out users the header is left as inflated; updateVisibility hides detailLayout
        // in that case.
        if (loggedIn) {//show the logged in info
            final DataRecord user = UserSession.getUser(getActivity());

            // If the image fails to load, onFailure falls back to initials, the same as the branch
            // with no image URL.
            if (user.has("imageurl")) {//try to load a profile pic
                ImageLoader.Callback callback = new ImageLoader.Callback() {

                    @Override
                    public void onFailure() {

                        profileImage.setVisibility(View.GONE);
                        profileInitial.setVisibility(View.VISIBLE);
                        profileInitial.setText(TextFormatter.getInitial(user.get("firstname")) + TextFormatter.getInitial(user.get("name")));
                    }

                    @Override
                    public void onSuccess() {
                    }
                };
                ImageLoader.load(user.get("imageurl"), profileImage, callback);
            } else {
                profileImage.setVisibility(View.GONE); //collaps the image if no image available
                profileInitial.setVisibility(View.VISIBLE);
                profileInitial.setText(TextFormatter.getInitial(user.get("firstname")) +
                        TextFormatter.getInitial(user.get("name")));
            }

            //name
            fullname.setText(user.getOrDefault("firstname", "") + " " + user.getOrDefault("name", ""));

            // The string always contains the joining space, so it is never null. With firstname
            // and name both empty it is " ", which trims to length 0 and skips the header setup.
            String fullNameStr = user.getOrDefault("firstname", "") + " " + user.getOrDefault("name", "");
            //check if the info is filled in
            if (fullNameStr != null && fullNameStr.trim().length() > 0) {
                fullname.setVisibility(View.VISIBLE);
                companyname.setVisibility(View.VISIBLE);

                fullname.setText(fullNameStr);
                questionerNameCenter.setVisibility(View.GONE);

                // Without a company, the two-line block is hidden and the name alone is shown
                // centred in questionerNameCenter.
                if (user.has("company")) {//show company line
                    companyname.setText(user.get("company"));
                } else {
                    fullname.setVisibility(View.GONE);
                    companyname.setVisibility(View.GONE);
                    questionerNameCenter.setVisibility(View.VISIBLE);
                    questionerNameCenter.setText(fullNameStr);

                }
            }
        }
    }

    private void loadSpeakers() {
        // Runs first so the layout and showNameFields match the initial non-anonymous state before
        // any send.
        updateVisibility();

        // A speakerid argument takes precedence over both sessionid and eventid.
        if (speakerId != null) {
            //there is a speaker id so get the speaker details from the database
            speakerById = Database.getRecord("speakers", "id", speakerId);

            selectedSpeaker = speakerById;

            //set the speaker name
            speakerNameView.setText(StringUtils.fullName(speakerById.get("firstname"), speakerById.get("name")));
            // The speakers list stays empty on this path, so onClick's size check also keeps the
            // picker closed.
            arrowDown.setVisibility(View.GONE);//hide the spinner
        } else {
            //if only a sessionid is given then execute a database query to lookup the speakers in this session
            String query = "";
            // A session query joins speaker_session and sorts by surname, then first name,
            // case-insensitively; the event-wide query has no ordering. Both return only speakers
            // with allowQandA = 1.
            if (sessionId != null) {
                query = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speakers.allowQandA = 1 AND speaker_session.sessionid = " + DatabaseUtils.sqlEscapeString(sessionId) + " ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE";
            } else {//execute a query to only return the speakers that allow q&a questions
                query = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 AND eventid= " + DatabaseUtils.sqlEscapeString(String.valueOf(eventId));
            }

            QuestionRequestObject questionRequestObject = new QuestionRequestObject(query);

            // Id 10002 marks the speaker query; onLoadFinished branches on it.
            AsyncInputOperations parcelableWrapper = new AsyncInputOperations(10002, questionRequestObject);

            Bundle bundle = new Bundle();
            bundle.putParcelable("addQuestionRequestObject", parcelableWrapper);
            //get the speakers async from the database
            getActivity().getSupportLoaderManager().initLoader(10002, bundle, this).forceLoad();
        }
    }

    private void closeScreen() {
        // Leaving goes through the activity's back handling, so this screen is popped as if the
        // user pressed back.
        getActivity().onBackPressed();
    }

    private void sendQuestion(String question) {

        List<ParcelableNameValuePair> params = new ArrayList<>();

        //add name value pairs for the request object
        params.add(new ParcelableNameValuePair("eventid", eventId));

        //add session id if we have one
        if (sessionId != null) {
            params.add(new ParcelableNameValuePair("sessionid", sessionId));

            // trackingSent is reset before each send, so at most one tracking event fires per
            // attempt, and the session event wins over the speaker event.
            if (!trackingSent) {
                Tracker.instance.track("addquestion", "session", sessionId);
                trackingSent = true;
            }
        }

        if (selectedSpeaker != null) {

            // The all-speakers row is recognised by its display name matching the translated
            // label, and no speakerid is sent for it.
            if (!StringUtils.fullName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name"))
                    .equalsIgnoreCase(Strings.translate(Constants.LABEL_ALL_SPEAKERS))) {
                params.add(new ParcelableNameValuePair("speakerid", selectedSpeaker.get("id")));

                if (sessionId == null && !trackingSent) {
                    Tracker.instance.track("addquestion", "speaker", selectedSpeaker.get("id"));
                    trackingSent = true;
                }
            }
        }
        // Only the question text is passed through StringUtils.encode; the other values are added
        // as they are.
        params.add(new ParcelableNameValuePair("description", StringUtils.encode(question)));

        String anonymouse = "0";
        if (anonymous)
            anonymouse = "1";

        // The flag goes to the server as "0" or "1".
        params.add(new ParcelableNameValuePair("anonymous", anonymouse));

        // Refreshes the session before reading the user, so the registrant id and profile fields
        // are current.
        UserSession.refresh(getContext());

        //check the user session for info
        DataRecord userData = UserSession.getUser(getActivity());

        // Both branches send the registrant id when it is known; anonymous posts also send the
        // profile name and company as askbyname and askbycompany.
        if (!anonymous) {//send the info of the user
            if (userData != null && !StringUtils.isEmpty(userData.get("id")))
                params.add(new ParcelableNameValuePair("registrant", userData.get("id")));
        } else {//send the name and company only
            if (userData != null && !StringUtils.isEmpty(userData.get("id"))) {
                params.add(new ParcelableNameValuePair("registrant", userData.get("id")));
                params.add(new ParcelableNameValuePair("askbyname", userData.get("name")));
                params.add(new ParcelableNameValuePair("askbycompany", userData.get("company")));
            }
        }

        //add name and company if given
        if (showNameFields) {
            if (nameInput.getText() != null && !StringUtils.isEmpty(nameInput.getText().toString()))
                params.add(new ParcelableNameValuePair("askbyname", nameInput.getText().toString().trim()));
            if (companyInput.getText() != null && !StringUtils.isEmpty(companyInput.getText().toString()))
                params.add(new ParcelableNameValuePair("askbycompany", companyInput.getText().toString().trim()));
        }

        QuestionRequestObject questionRequestObject = new QuestionRequestObject(params, false);
        // Id 10001 marks the send request, which onLoadFinished parses as a JSON response.
        AsyncInputOperations wrapper = new AsyncInputOperations(10001, questionRequestObject);//create parcelable wrapper associated with addQuestionRequestObject

        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", wrapper);

        // A repeated send must use restartLoader: initLoader on an existing id would reuse the
        // first bundle and send the old question again.
        if(getActivity().getSupportLoaderManager().getLoader(10001)!=null)
        {
            getActivity().getSupportLoaderManager().restartLoader(10001, bundle, this).forceLoad();
        }
        else{
            getActivity().getSupportLoaderManager().initLoader(10001, bundle, this).forceLoad();
        }
    }

    /**
     * Switches between the profile header and the input fields from loggedIn, and sets
     * showNameFields, which both validation and sendQuestion read.
     */
    private void updateVisibility() {
        if (!loggedIn) //user is not logged in so enable logined input views
        {
            detailLayout.setVisibility(View.GONE);
            dataInputLayout.setVisibility(View.VISIBLE);

            // When anonymous, the fields get the anonymous labels and are no longer required; e.g.
            // ticking the box sets showNameFields to false, so the name checks in
            // onOptionsItemSelected are skipped.
            if (!anonymous)//if not anonymous show name and company line
            {
                nameLabel.setText(Strings.translate(Constants.LABEL_NAME));
                companyLabel.setText(Strings.translate(Constants.LABEL_COMPANY));
                showNameFields = true;
            } else { //only show the anonymous setting
                nameLabel.setText(Strings.translate(Constants.LABEL_NAME_ANONYMOUS));
                companyLabel.setText(Strings.translate(Constants.LABEL_COMPANY_ANONYMOUS));
                showNameFields = false;
            }
        } else {//the user is logged in, show the loggedin layout
            detailLayout.setVisibility(View.VISIBLE);
            dataInputLayout.setVisibility(View.GONE);

        }

        //if anonymous is not allowed hide the layout to allow anonymous questions
        if (!anonymousAllowed)
            anonymousLayout.setVisibility(View.GONE);
        else
            anonymousLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new dialog on each open, with a list of the current speakers and coloured dividers.
     */
    private void showSpeakerPicker() {
        //init the dialog
        speakerDialog = new Dialog(getActivity());
        speakerDialog.setTitle(Strings.translate(Constants.TITLE_SELECT_SPEAKER));

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.dialog_speaker_list, null, false);
        speakerDialog.setContentView(dialogView);

        //set cancelable to true so we can press back to hide if we want to.
        speakerDialog.setCancelable(true);

        RecyclerView speakerRecycleView = (RecyclerView) speakerDialog.findViewById(R.id.recycle_view_speakers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        speakerRecycleView.setLayoutManager(layoutManager);

        //init divider
        DividerItemDecoration itemDecoration = new DividerItemDecoration(speakerRecycleView.getContext(), layoutManager.getOrientation());
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The 2 by 2 shape gives a divider 2 pixels thick.
        gradientDrawable.setSize(2, 2);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Strings.getColor("cellSeparator"));
        itemDecoration.setDrawable(gradientDrawable);
        speakerRecycleView.addItemDecoration(itemDecoration);

        //create adapter and set it in the view
        SpeakerListAdapter speakerListAdapter = new SpeakerListAdapter(speakers);
        speakerRecycleView.setAdapter(speakerListAdapter);

        speakerDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Taps are ignored while a send is in flight; after a success the flag stays set and the
        // screen closes.
        if (id == 9000 && !submitting) { // send the question

            trackingSent = false;

            if (NetworkUtils.isConnected(getActivity())) {

                String question = questionInput.getText().toString().trim();

                // When the name fields are required, both must be filled, and the message names
                // what is missing; e.g. name "Ann" and an empty company gives
                // ERROR_COMPANY_MISSING.
                if (showNameFields) {
                    if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, Strings.translate(Constants.ERROR_NAME_AND_COMPANY_MISSING), Snackbar.LENGTH_LONG).show();
                        // Returning here sends nothing and leaves submitting unchanged, so the
                        // user can correct the input and tap again.
                        return super.onOptionsItemSelected(item);
                    }
                    if (nameInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, Strings.translate(Constants.ERROR_NAME_MISSING), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                    if (companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, Strings.translate(Constants.ERROR_COMPANY_MISSING), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                }

                if (!anonymous && anonymousAllowed && dataInputLayout.getVisibility() == View.VISIBLE) {
                    if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, Strings.translate(Constants.ERROR_DETAILS_OR_ANONYMOUS), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                    if (nameInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, Strings.translate(Constants.ERROR_NAME_MISSING), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                    if (companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, Strings.translate(Constants.ERROR_COMPANY_MISSING), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                }

                // The question is checked for emptiness only after the name checks pass;
                // whitespace alone trims to length 0 and is rejected.
                if (question.length() > 0) {

                    // Set before the loader starts; only a failed response in onLoadFinished
                    // clears it again.
                    submitting = true; //prevent multiple submitions

                    //send the question using async tasks
                    sendQuestion(question);
                } else {
                    Snackbar.make(rootView, Strings.translate(Constants.ERROR_QUESTION_EMPTY), Snackbar.LENGTH_LONG).show();
                }
            } else {
                // When offline, no state changes and nothing is sent.
                String message = Strings.translate(Constants.ERROR_NO_CONNECTION);
                Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Both loader ids create the same loader type. Which request runs is carried by the wrapper in
     * the bundle, not by the id.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        AsyncInputOperations parcelableWrapper = null;

        if (args != null)
            parcelableWrapper = (AsyncInputOperations) args.getParcelable("addQuestionRequestObject");

        //create the loader that runs the request
        QuestionLoader<Object> question = new QuestionLoader<>(getActivity(), new QuestionRequester(getActivity()),
                parcelableWrapper);

        return question;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        int id = loader.getId();

        switch (id) {
            case 10001:
                //do a response analysis from the JSONObject
                if (data != null) {
                    // The empty defaults send any field that cannot be read to the failure branch
                    // unless status parsed as "200".
                    String status = "", error = "";
                    try {
                        JSONObject responseObject = (JSONObject) data;
                        status = responseObject.getString("status");
                        error = responseObject.getString("error");
                    } catch (JSONException e) {

                        submitting = false;
                        AppUtils.Logger.log("TC : ADD_QUESTION", "Error while parsing response of send question ");
                    }

                    //check the request results
                    if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
                        handler.sendEmptyMessage(2);
                    else {
                        submitting = false;
                        // The server's error text is shown as it is and may be empty.
                        Snackbar.make(rootView, error, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;

            case 10002:
                if (data != null) {
                    //convert the data to an array list
                    speakers = (ArrayList<DataRecord>) data;

                    // With 0 speakers the row is hidden; with 1 the name is shown but the arrow is
                    // hidden; with more, an all-speakers row is added. E.g. 3 speakers become a
                    // list of 4 with "all" selected.
                    if (speakers.size() == 0) {//if not speakers then hide the speaker row
                        speakerLayout.setVisibility(View.GONE);
                    } else if (speakers.size() == 1) {//if only one speaker then remove the spinner
                        arrowDown.setVisibility(View.GONE);
                    }

                    if (speakers.size() > 0) {
                        //select the first speaker from the database
                        selectedSpeaker = speakers.get(0);
                        String speakerName = StringUtils.fullName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name"));
                        speakerNameView.setText(speakerName);//set the name of the selected speaker

                        if (speakers.size() > 1) {
                            //add row at the top of the list to cover general events
                            DataRecord allSpeakers = new DataRecord();
                            String all = Strings.translate(Constants.LABEL_ALL_SPEAKERS);
                            // The row has only a name and no id; sendQuestion recognises it by
                            // that name and sends no speakerid.
                            allSpeakers.values.put("name", all);
                            speakers.add(0, allSpeakers);

                            selectedSpeaker = speakers.get(0);
                            speakerNameView.setText(all);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each tap flips anonymous, swaps the checkbox image and reruns updateVisibility, which
        // also flips showNameFields for logged-out users.
        if (id == R.id.image_button_checked_anonymous) {
            if (!anonymous) {
                anonymous = true;
                anonymousCheckbox.setImageResource(R.drawable.checkbox_checked);
                updateVisibility();
            } else {
                anonymous = false;
                anonymousCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                updateVisibility();
            }
        } else if (id == R.id.iv_arrow_down) {
            // The picker opens only with more than one entry, which after the all-speakers
            // insertion means at least two real speakers.
            if (speakers.size() > 1) {
                showSpeakerPicker();
            }
        }
    }

    //handler to handle a message from the async task
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message code 2 is the only one handled, and it is posted only after a successful
                // send.
                case 2:
                    closeScreen();
                    break;
            }
        }
    };
}
