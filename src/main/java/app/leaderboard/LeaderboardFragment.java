/*
 * Shows a leaderboard as a three-place header plus a scrolling list of the remaining ranks,
 * loading pages through a background LoadTask. Each load is started by loadOffset, which cancels
 * any earlier task, while computeOffset picks the start offset from the Position of a reference
 * record and load skips requests while a task runs. Results arrive in showEntries, which replaces
 * the entries field, binds the first three records to the header views and lets LeaderboardAdapter
 * show the rest by reading that same field. Scrolling to the end of the list requests a later
 * page, a swipe refresh requests an earlier one, and taps on record views open a detail screen.
 */
package app.leaderboard;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aventri.connect2023.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.DimenUtils;
import com.tapcrowd.app.utils.ImageLoader;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.Navigator;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.Tracker;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.RoundedImageView;

import localization.Strings;
import user.UserSession;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts as click listener for header pictures, header initials and list rows, and as refresh
 * listener for the swipe layout; setRetainInstance keeps its fields through configuration changes
 * while onCreateView rebuilds the views.
 */
public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The task whose result is expected; loadOffset cancels it before replacing it, and its status
     * is how load and computeOffset detect a load in progress.
     */
    private LoadTask loadTask;
    private LeaderboardAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Set when the user starts dragging and cleared when a load-more fires, so one drag triggers
     * at most one next-page request and programmatic scrolls never trigger one.
     */
    private boolean loadMoreArmed;
    /**
     * Start offset of the latest request. The initial -1 goes straight into the first load, and
     * showEntries treats a negative offset as that first load; computeOffset later replaces it
     * with a value taken from a record's Position.
     */
    private int offset = -1;
    /**
     * The most recently received page, replaced rather than appended on each result. Indexes 0 to
     * 2 feed the header and the adapter maps its rows onto indexes from 3 up.
     */
    private List<DataRecord> entries;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout swipeRefresh;
    private String currentUserId;
    /**
     * Never cleared in this class, so the offline toast in load appears at most once per fragment
     * instance.
     */
    private boolean errorShown = false;
    private TextView initialsView1;
    private TextView initialsView2;
    private TextView initialsView3;
    /**
     * Scroll metrics refreshed on each downward scroll to decide whether the end of the list is
     * visible.
     */
    private int visibleCount;
    private int firstVisible;
    private int totalCount;
    /**
     * Result of the current-user search on the first load: one more than the user's list row, or 0
     * while not found.
     */
    private int userPosition;
    /**
     * Theme text color read in onCreateView and passed to the adapter for every row.
     */
    private int textColor;
    private RoundedImageView profilePicture1;
    private RoundedImageView profilePicture2;
    private RoundedImageView profilePicture3;
    private TextView nameView1;
    private TextView nameView2;
    private TextView nameView3;
    private TextView pointsView1;
    private TextView pointsView2;
    private TextView pointsView3;
    /**
     * Rings around the header pictures; they carry the header content descriptions and get a white
     * stroke in onCreateView.
     */
    private View profileRing1;
    private View profileRing2;
    private View profileRing3;

    /**
     * Fetches one page in the background and hands it to the fragment on the main thread. The
     * fragment is held weakly so a finished task does not keep a destroyed fragment alive;
     * loadMore decides which indicator the task shows and hides.
     */
    private static class LoadTask extends AsyncTask<Integer, Void, List<DataRecord>> {

        private WeakReference<LeaderboardFragment> fragmentRef;
        private boolean loadMore;
        private int offset;

        private LoadTask(LeaderboardFragment fragment, boolean loadMore, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.loadMore = loadMore;
            this.offset = offset;
        }

        @Override
        protected List<DataRecord> doInBackground(Integer... integers) {
            // Only the application context and the start offset are passed to the loader.
            return new LeaderboardLoader().fetch(fragmentRef.get().getContext().getApplicationContext(), offset);
        }

        @Override
        protected void onPostExecute(List<DataRecord> dataRecords) {
            super.onPostExecute(dataRecords);
            // The fragment may have been collected while the fetch ran; then there is nothing to
            // update.
            if (null == fragmentRef.get()) return;
            fragmentRef.get().showEntries(dataRecords, loadMore, offset);
            // A load-more uses the bottom progress bar and a refresh uses the swipe spinner, so
            // each path clears only its own indicator.
            if (loadMore) {
                if (null != fragmentRef.get().loadingBar) fragmentRef.get().loadingBar.setVisibility(View.GONE);
            } else {
                if (null != fragmentRef.get().loadingBar) fragmentRef.get().swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A refresh relies on the spinner already started by the pull gesture, so the bottom
            // bar is hidden; only a load-more shows it.
            if (null != fragmentRef.get() && null != fragmentRef.get().loadingBar) {
                if (loadMore) fragmentRef.get().loadingBar.setVisibility(View.VISIBLE);
                else fragmentRef.get().loadingBar.setVisibility(View.GONE);
            }
        }

        /**
         * Reached instead of onPostExecute when loadOffset or onDestroyView cancels the task.
         * Whatever result came back still goes to showEntries, where a null or empty list keeps
         * the current display, and the indicator is cleared as after a normal finish.
         */
        @Override
        protected void onCancelled(List<DataRecord> dataRecords) {
            super.onCancelled(dataRecords);
            if (null == fragmentRef.get()) return;
            fragmentRef.get().showEntries(dataRecords, loadMore, offset);
            if (null != fragmentRef.get().loadingBar) {
                if (loadMore) fragmentRef.get().loadingBar.setVisibility(View.GONE);
                else fragmentRef.get().swipeRefresh.setRefreshing(false);
            }
        }


    }

    /**
     * Starts a fetch at the given offset. Any earlier task is cancelled and dropped from loadTask
     * first, so only the newest task is tracked by the running checks in load and computeOffset.
     */
    private void loadOffset(int offset, boolean loadMore) {
        AppUtils.Logger.debug("TC : Leaderboard", "Loading data from offset : " + offset);
        if (null != loadTask) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadTask(this, loadMore, offset);
        loadTask.execute();
    }

    /**
     * Entry point for refresh and load-more. While a task runs the request is dropped and the
     * indicator the gesture just started is hidden again. Otherwise computeOffset starts the load;
     * the connectivity check comes afterwards, so the request is made even when offline and only
     * the toast is added.
     */
    private void load(boolean loadMore) {

        // Skip if a load task is already running
        if (null != loadTask && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            AppUtils.Logger.debug("Leaderboard", "Skip Loading already loading : " + loadMore);
            hideLoading(loadMore);
            return;
        }

        computeOffset(loadMore);

        if (!errorShown && !NetworkUtils.isOnline(getContext())) {
            Toast.makeText(getContext(), Strings.getString("general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
            errorShown = true;
        }
    }

    /**
     * Mirrors the indicator handling in LoadTask: the bottom bar for load-more, the swipe spinner
     * for refresh.
     */
    private void hideLoading(boolean loadMore) {
        if (loadMore) {
            if (null != loadingBar) loadingBar.setVisibility(View.GONE);
        } else  {
            if (null != loadingBar) swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Fills one header slot. The name is the first name, a space and the last name, with an empty
     * part left out, so an empty last name leaves the first name with a trailing space. The points
     * label is appended directly to the points value. Without an image URL the picture is hidden
     * and initials are shown; otherwise the image is loaded and the initials hidden.
     */
    private void bindUser(String imgUrl, String fName, String lName, String point, RoundedImageView profilePic, TextView name, TextView points, TextView initials) {
        StringBuilder stringBuilder = new StringBuilder();

        if (!StringUtils.isEmpty(fName)) {
            stringBuilder.append(fName);
            stringBuilder.append(" ");
        }
        if (!StringUtils.isEmpty(lName)) {
            stringBuilder.append(lName);
        }

        name.setText(stringBuilder);
        points.setText(point + Strings.getString("general_label_points_short", "pt"));

        if (StringUtils.isEmpty(imgUrl)) {
            profilePic.setVisibility(View.GONE);
            initials.setVisibility(View.VISIBLE);
            initials.setText(StringUtils.getInitials(fName, lName));
        } else {
            profilePic.setVisibility(View.VISIBLE);
            initials.setVisibility(View.GONE);
            ImageLoader.load(profilePic, imgUrl);
        }
    }

    /**
     * Applies one result. The offset argument is the start offset of the task that produced it. A
     * null or empty result switches to the empty state only when nothing was shown before, so an
     * empty page keeps the previous list. Four or more records show header and list; one to three
     * bind only the header slots that have data.
     */
    private void showEntries(List<DataRecord> entries, boolean loadMore, int offset) {

        if (null == entries || entries.isEmpty()) {
            if (null == this.entries || this.entries.isEmpty()) {
                // Show the empty state
                showEmptyState();
            }
            return;
        }

        // Replaces the whole list; since the adapter reads this field, the list shows exactly this
        // page.
        this.entries = entries;
        final int itemCount = entries.size();

        AppUtils.Logger.debug("TC : Leaderboard", "Got size of record : " + itemCount);

        // Four is the least count that leaves at least one list row after the three header places.
        if (4 <= itemCount) {
            profilePicture1.setTag(entries.get(0));
            initialsView1.setTag(entries.get(0));
            bindUser(entries.get(0).values.get("ImageUrl"), entries.get(0).values.get("FirstName"), entries.get(0).values.get("Name"), entries.get(0).values.get("Points"), profilePicture1, nameView1, pointsView1, initialsView1);
            // The template receives the full name, the fixed rank 1 and the points; slots 2 and 3
            // below pass 2 and 3.
            String contentDescription1 = String.format(Strings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(entries.get(0).values.get("FirstName"), entries.get(0).values.get("Name")),1, entries.get(0).values.get("Points"));
            profileRing1.setContentDescription(contentDescription1);
            nameView1.setContentDescription(contentDescription1);
            pointsView1.setContentDescription(contentDescription1);

            profilePicture2.setTag(entries.get(1));
            initialsView2.setTag(entries.get(1));
            bindUser(entries.get(1).values.get("ImageUrl"), entries.get(1).values.get("FirstName"), entries.get(1).values.get("Name"), entries.get(1).values.get("Points"), profilePicture2, nameView2, pointsView2, initialsView2);
            String contentDescription2 = String.format(Strings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(entries.get(1).values.get("FirstName"), entries.get(1).values.get("Name")),2, entries.get(1).values.get("Points"));
            profileRing2.setContentDescription(contentDescription2);
            nameView2.setContentDescription(contentDescription2);
            pointsView2.setContentDescription(contentDescription2);

            profilePicture3.setTag(entries.get(2));
            initialsView3.setTag(entries.get(2));
            bindUser(entries.get(2).values.get("ImageUrl"), entries.get(2).values.get("FirstName"), entries.get(2).values.get("Name"), entries.get(2).values.get("Points"), profilePicture3, nameView3, pointsView3, initialsView3);
            String contentDescription3 = String.format(Strings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(entries.get(2).values.get("FirstName"), entries.get(2).values.get("Name")),3, entries.get(2).values.get("Points"));
            profileRing3.setContentDescription(contentDescription3);
            nameView3.setContentDescription(contentDescription3);
            pointsView3.setContentDescription(contentDescription3);

            // The view is gone when a result arrives after onDestroyView; the view switching is
            // then skipped.
            if (null != getView()) {
                getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
                getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
                getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
            }

            // A fresh layout manager on each result resets scroll position and stackFromEnd before
            // the positioning below.
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            // Clearing first keeps a single scroll listener; otherwise each result would add one
            // more and a single scroll could start several loads.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Arming only on a drag keeps scrollToPosition below and other programmatic
                    // scrolls from starting a load-more.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        loadMoreArmed = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Only downward scrolls can reach the end of the list.
                    if (dy > 0) {
                        firstVisible = layoutManager.findFirstVisibleItemPosition();
                        totalCount = layoutManager.getItemCount();
                        visibleCount = layoutManager.getChildCount();

                        // True once the last row is visible; e.g. first visible 20, 8 children and
                        // 28 items gives 28 >= 28, so one load-more starts and the flag is
                        // cleared.
                        if (loadMoreArmed && firstVisible + visibleCount >= totalCount) {
                            loadMoreArmed = false;
                            load(true);
                        }

                    }

                }
            });

            // The first result on each list view builds the adapter and divider; later results only
            // re-read entries through the adapter's fragment reference.
            if (null == recyclerView.getAdapter()) {
                // The divider is added only together with a new adapter, so later results do not
                // stack another divider.
                adapter = new LeaderboardAdapter(this, textColor);
                final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
                recyclerView.addItemDecoration(dividerItemDecoration);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            // Only the first load, started with offset -1, searches for the current user. The
            // search starts at index 3 because the first three are in the header; e.g. the user at
            // index 10 is list row 7, userPosition becomes 8 and the list scrolls to row 6, one
            // row above the user.
            if (offset < 0) {
                for (int i = 3; i < itemCount; i++) {
                    final DataRecord entry = entries.get(i);
                    if (!StringUtils.isEmpty(currentUserId) && entry.values.get("RegistrantId").equals(currentUserId)) {
                        userPosition = i - 2;
                        break;
                    }
                }
                // A user with userPosition up to 4, that is up to index 6, is left where the list
                // opens without scrolling.
                if (0 < userPosition && 4 < userPosition) {
                    // Scroll to a position shortly before the current user
                    layoutManager.scrollToPosition(userPosition - 2);
                }
            }
            // A refresh requests a page starting 25 places above the old first list row; stacking
            // from the end lays the page out from its last rows instead of its top.
            if (!loadMore && 3 < offset) {
                // Stack the list from the end when refreshing from a later offset
                layoutManager.setStackFromEnd(true);
            }
        } else {
            // One to three records: only the slots with data are bound, and slots beyond itemCount
            // keep what they showed before.
            profilePicture1.setTag(entries.get(0));
            initialsView1.setTag(entries.get(0));
            bindUser(entries.get(0).values.get("ImageUrl"), entries.get(0).values.get("FirstName"), entries.get(0).values.get("Name"), entries.get(0).values.get("Points"), profilePicture1, nameView1, pointsView1, initialsView1);
            String contentDescription1 = String.format(Strings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(entries.get(0).values.get("FirstName"), entries.get(0).values.get("Name")),1, entries.get(0).values.get("Points"));
            profileRing1.setContentDescription(contentDescription1);
            nameView1.setContentDescription(contentDescription1);
            pointsView1.setContentDescription(contentDescription1);

            if (2 <= itemCount) {
                profilePicture2.setTag(entries.get(1));
                initialsView2.setTag(entries.get(1));
                bindUser(entries.get(1).values.get("ImageUrl"), entries.get(1).values.get("FirstName"), entries.get(1).values.get("Name"), entries.get(1).values.get("Points"), profilePicture2, nameView2, pointsView2, initialsView2);
                String contentDescription2 = String.format(Strings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(entries.get(1).values.get("FirstName"), entries.get(1).values.get("Name")),2, entries.get(1).values.get("Points"));
                profileRing2.setContentDescription(contentDescription2);
                nameView2.setContentDescription(contentDescription2);
                pointsView2.setContentDescription(contentDescription2);
            }

            if (3 <= itemCount) {
                profilePicture3.setTag(entries.get(2));
                initialsView3.setTag(entries.get(2));
                bindUser(entries.get(2).values.get("ImageUrl"), entries.get(2).values.get("FirstName"), entries.get(2).values.get("Name"), entries.get(2).values.get("Points"), profilePicture3, nameView3, pointsView3, initialsView3);
                String contentDescription3 = String.format(Strings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(entries.get(2).values.get("FirstName"), entries.get(2).values.get("Name")),3, entries.get(2).values.get("Points"));
                profileRing3.setContentDescription(contentDescription3);
                nameView3.setContentDescription(contentDescription3);
                pointsView3.setContentDescription(contentDescription3);
            }

            // The list area is hidden whenever fewer than four records arrive, even though the
            // header slots were just bound.
            showEmptyState();
        }
    }

    /**
     * Opens the detail screen for the record's RegistrantId. When login is enabled and the user is
     * not logged in, only a debug line is logged and nothing opens.
     */
    private void openDetail(DataRecord entry) {

        if (!UserSession.isLoggedIn(getContext()) && UserSession.getLoginMode(getContext()).equals("loginenabled")) {
            AppUtils.Logger.debug("TC: Leaderboard", "No permission for details");
        } else {
            final Intent intent = new Intent();
            intent.putExtra("id", entry.values.get("RegistrantId"));
            ActivityLauncher.launch(getHostActivity(), intent, ActivityLauncher.TYPE_DETAIL, Strings.getString("attendee_title_detail"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Navigator.applyScreen(this, Navigator.getScreen("104", "list", null));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retaining the instance keeps entries, offset and loadTask through configuration changes
        // while onCreateView rebuilds the views.
        setHasOptionsMenu(true);
        setRetainInstance(true);

        // The first load passes the field's initial -1 directly, without computeOffset;
        // showEntries uses that negative offset to run the current-user search.
        loadOffset(offset, false);
        // Assigned after the task starts but before its result can be applied, because
        // onPostExecute runs on the main thread only after this method returns.
        currentUserId = UserSession.getSession(getContext().getApplicationContext()).get("id");
        if (null != getArguments()) {
            // Without arguments no tracking event is sent.
            Tracker.EventTracker.track("launcher", getArguments().getString("launcherid", null), "leaderboardv2");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 77 is what onOptionsItemSelected matches to open the info screen.
        MenuItem infoItem =
                menu.add(Menu.NONE, 77, Menu.NONE, Strings.getString("aroundme_label_info"));
        infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        infoItem.setIcon(
                ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_info, Strings.getColor("navigationColor"))
        );
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs again each time the view is recreated for the retained instance, so every view
        // field is looked up afresh here.
        final View rootView = inflater.inflate(R.layout.layout_leader_board, container, false);
        recyclerView = rootView.findViewById(R.id.rv_leader);
        textColor = Strings.getColor("textcolor");

        // top leader layout color applied
        rootView.findViewById(R.id.rl_top_leader).setBackgroundColor(Strings.getColor("navbarColor"));
        // The first-place ring gets a 4 dp stroke and the second and third a 2 dp stroke,
        // converted to pixels for this screen.
        int strokeWidth1 = DimenUtils.toPixels(4f, getContext());
        int strokeWidth2 = DimenUtils.toPixels(2f, getContext());

        profileRing1 = rootView.findViewById(R.id.view_profile_pic1);
        final Drawable background = profileRing1.getBackground();
        // The stroke changes only when the ring background is a GradientDrawable; any other
        // background is left as it is.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setStroke(strokeWidth1, Color.WHITE); // set stroke width and color
        }

        profileRing2 = rootView.findViewById(R.id.view_profile_pic2);
        final Drawable background2 = profileRing2.getBackground();
        if (background2 instanceof GradientDrawable) {
            ((GradientDrawable) background2).setStroke(strokeWidth2, Color.WHITE); // set stroke width and color
        }

        profileRing3 = rootView.findViewById(R.id.view_profile_pic3);
        final Drawable background3 = profileRing3.getBackground();
        if (background3 instanceof GradientDrawable) {
            ((GradientDrawable) background3).setStroke(strokeWidth2, Color.WHITE); // set stroke width and color
        }


        profilePicture1 = rootView.findViewById(R.id.iv_profile_picture1);
        profilePicture2 = rootView.findViewById(R.id.iv_profile_picture2);
        profilePicture3 = rootView.findViewById(R.id.iv_profile_picture3);
        // Header pictures and initials share onClick; they carry no DataRecord tag until
        // showEntries sets one, so taps before the first result do nothing.
        profilePicture1.setOnClickListener(this);
        profilePicture2.setOnClickListener(this);
        profilePicture3.setOnClickListener(this);

        nameView1 = rootView.findViewById(R.id.tv_name1);
        nameView2 = rootView.findViewById(R.id.tv_name2);
        nameView3 = rootView.findViewById(R.id.tv_name3);

        pointsView1 = rootView.findViewById(R.id.tv_point1);
        pointsView2 = rootView.findViewById(R.id.tv_point2);
        pointsView3 = rootView.findViewById(R.id.tv_point3);
        // Placeholder points until the first result is bound.
        pointsView1.setText("0" + " " + Strings.getString("general_label_points_short", "pt"));
        pointsView2.setText("0" + " " + Strings.getString("general_label_points_short", "pt"));
        pointsView3.setText("0" + " " + Strings.getString("general_label_points_short", "pt"));

        initialsView1 = rootView.findViewById(R.id.tv_profile_initial1);
        initialsView2 = rootView.findViewById(R.id.tv_profile_initial2);
        initialsView3 = rootView.findViewById(R.id.tv_profile_initial3);
        initialsView1.setOnClickListener(this);
        initialsView2.setOnClickListener(this);
        initialsView3.setOnClickListener(this);

        loadingBar = rootView.findViewById(R.id.pb_loading);
        swipeRefresh = rootView.findViewById(R.id.view_swipe_refresh);
        // A pull calls onRefresh, which loads from 25 places above the first list row.
        swipeRefresh.setOnRefreshListener(this);

        ViewUtils.applyFonts((ViewGroup) rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling sends the task to onCancelled instead of onPostExecute; a task that is not
        // running stays in loadTask.
        if (null != loadTask && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The call to super still runs and its result is returned, also for the info item.
        if (menuItem.getItemId() == 77) { openInfo(); }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shows the instruction message in place of the board and the loading view; does nothing once
     * the view is gone.
     */
    private void showEmptyState() {
        if (null != getView()) {
            getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            TextView messageView = getView().findViewById(R.id.tv_message);
            messageView.setText(Strings.getString("leaderboard_label_instruction_text"));
        }
    }

    /**
     * Opens the info screen as an activity with an empty intent.
     */
    private void openInfo() {
        final Intent intent = new Intent();
        ActivityLauncher.launchWithTarget(getHostActivity(), intent, ActivityLauncher.TYPE_INFO, Strings.getString("aroundme_label_info"), ActivityLauncher.Target.Activity, true);
    }

    /**
     * Looks up the row views once and applies fonts and the theme text color at creation, so
     * binding only sets content.
     */
    private static class LeaderboardViewHolder extends RecyclerView.ViewHolder {

        private TextView initialsView;
        private TextView rankView;
        private TextView nameView;
        private TextView pointsView;
        private RoundedImageView pictureView;

        private LeaderboardViewHolder(View itemView, int textColor) {
            super(itemView);
            rankView = itemView.findViewById(R.id.tv_rank);
            pointsView = itemView.findViewById(R.id.tv_points);
            nameView = itemView.findViewById(R.id.tv_name);
            initialsView = itemView.findViewById(R.id.tv_profile_initial);
            pictureView = itemView.findViewById(R.id.iv_profile_picture);
            pictureView.setIconType(1);
            ViewUtils.applyFonts((ViewGroup) itemView);

            rankView.setTextColor(textColor);
            pointsView.setTextColor(textColor);
            nameView.setTextColor(textColor);
            initialsView.setTextColor(textColor);
        }
    }

    /**
     * Shows every record after the first three, reading the fragment's entries field at bind time;
     * it keeps no copy, so notifyDataSetChanged after that field is replaced is enough to show a
     * new page.
     */
    private static class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardViewHolder> {

        private WeakReference<LeaderboardFragment> fragmentRef;
        private int textColor;

        private LeaderboardAdapter(LeaderboardFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public void onBindViewHolder(LeaderboardViewHolder holder, int offset) {

            // Nothing is bound once the fragment has been collected.
            if (null == fragmentRef.get()) return;

            // The first three entries are shown in the header
            final DataRecord current = fragmentRef.get().entries.get(offset + 3);
            // The rank shown is the record's own Position value, not one computed from the row
            // index.
            holder.rankView.setText(current.values.get("Position"));
            holder.pointsView.setText(current.values.get("Points"));
            String fName = current.values.get("FirstName");
            String lName = current.values.get("Name");
            StringBuilder stringBuilder = new StringBuilder();
            if (!StringUtils.isEmpty(fName)) {
                stringBuilder.append(fName);
                stringBuilder.append(" ");
            }
            if (!StringUtils.isEmpty(lName)) {
                stringBuilder.append(lName);
            }
            holder.nameView.setText(stringBuilder.toString());

            final String imgUrl = current.values.get("ImageUrl");
            // Besides null and empty, the text null also counts as no image here and shows
            // initials.
            if (imgUrl == null || imgUrl.isEmpty() || "null".equals(imgUrl)) {
                holder.pictureView.setVisibility(View.GONE);
                holder.initialsView.setVisibility(View.VISIBLE);
                holder.initialsView.setText(StringUtils.getInitials(fName, lName));
            } else {
                holder.pictureView.setVisibility(View.VISIBLE);
                holder.initialsView.setVisibility(View.GONE);
                ImageLoader.load(holder.pictureView, current.values.get("ImageUrl"));
            }

            // The current user's row gets the highlight color; every other row is set to white
            // explicitly because a recycled holder would otherwise keep a highlight from an
            // earlier bind.
            if (!StringUtils.isEmpty(fragmentRef.get().currentUserId) && current.values.get("RegistrantId").equals(fragmentRef.get().currentUserId)) {
                holder.itemView.setBackgroundColor(Strings.getColor("premiumCellBgColor"));
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            // The tag is the record itself, which onClick hands to openDetail.
            holder.itemView.setOnClickListener(fragmentRef.get());
            holder.itemView.setTag(current);

            // Same template as the header: full name, then the Position value as rank, then
            // points.
            holder.itemView.setContentDescription(String.format(Strings.getString("leaderboard_label_user_info_android"), stringBuilder.toString(),current.values.get("Position"), current.values.get("Points")));
        }

        @Override
        public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_board_list_item, parent, false);
            return new LeaderboardViewHolder(view, textColor);
        }

        @Override
        public int getItemCount() {
            // Three fewer than the entries, since those three sit in the header; 0 while the
            // fragment or its entries are missing.
            return (null != fragmentRef.get() && null != fragmentRef.get().entries) ? fragmentRef.get().entries.size() - 3 : 0;
        }
    }

    /**
     * Handles header pictures, header initials and list rows alike; only views tagged with a
     * DataRecord open a detail screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof DataRecord) {
            openDetail((DataRecord)  v.getTag());
        }
    }

    @Override
    public void onRefresh() {
        load(false);
    }

    /**
     * Computes the offset of the next load point and starts loading it,
     * unless that offset is already being loaded.
     * @param loadMore Indicate if more data should be shown or not
     */
    private synchronized void computeOffset(boolean loadMore) {
        // With no entries yet the load starts at 0.
        int currentOffset = 0;

        // The reference record: with one record that record, with two or three the last one, with
        // four or more the last for load-more and the first list row, index 3, for a refresh.
        if (null != entries && !entries.isEmpty()) {
            final int count = entries.size();
            DataRecord current;
            if (1 == count) current= entries.get(0);
            else if (3 >= count) current = entries.get(count -1);
            else if (loadMore) current = entries.get(count - 1);
            else current = entries.get(3);

            // Position must parse as an integer; if not, nothing loads, and a refresh spinner is
            // stopped here since no task will stop it.
            try {
                currentOffset = Integer.valueOf(current.values.get("Position"));
            } catch (NumberFormatException e) {
                if(!loadMore){
                    swipeRefresh.setRefreshing(false);
                }
                return;
            }
            // A refresh moves 25 places above the reference, e.g. Position 40 gives 15 and
            // Position 10 gives 0 after clamping; a load-more starts at the last record's
            // Position, e.g. 50.
            if (!loadMore) {
                currentOffset -= 25;
                if (0 > currentOffset) { currentOffset = 0; }
            }
        }

        AppUtils.Logger.debug("TC : Leaderboard", "Offsets : " + offset + " : " + currentOffset);

        // The same offset with a running task means this page is already being fetched, so no
        // second task is started.
        if (offset == currentOffset && null != loadTask && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            AppUtils.Logger.debug("TC : Leaderboard", "Already loading data so skip");
            return;
        }
        // Stored before loading so the next call compares against this request.
        offset = currentOffset;
        loadOffset(offset, loadMore);
    }
}
