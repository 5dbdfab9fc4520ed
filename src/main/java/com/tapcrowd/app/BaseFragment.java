package com.tapcrowd.app;

import androidx.fragment.app.Fragment;

/** Superclass of the app's screens. */
public class BaseFragment extends Fragment {

    /** A screen may keep its inflated view across onCreateView calls. */
    protected android.view.View rootView;
    /** Set by a screen that re-attaches its kept rootView. */
    protected boolean viewReattached;

    /** The title the screen was opened with, "" when none. */
    public String getTitle() {
        String title = getArguments() != null ? getArguments().getString("title") : null;
        return title != null ? title : "";
    }

    public String getTitleText() {
        return getTitle();
    }

    protected TCActivity getHostActivity() {
        return (TCActivity) getActivity();
    }

    /** The back key; true when the screen handled it. */
    public boolean onBackPressed() {
        return false;
    }

    /** Requests waiting for a permission result: the request code and what to do with it. */
    protected final java.util.List<PendingRequest> pendingRequests = new java.util.ArrayList<>();

    public static class PendingRequest {
        private final int requestCode;
        private final String result;

        public PendingRequest(int requestCode, String result) {
            this.requestCode = requestCode;
            this.result = result;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public String getResult() {
            return result;
        }
    }

    /** Hands the result to the screen that opened this one inside the same activity, if any. */
    public void sendResult(int resultCode, android.content.Intent data) {
        Fragment target = getTargetFragment();
        if (target != null) target.onActivityResult(getTargetRequestCode(), resultCode, data);
    }

    /** Opens the sign-in screen; sign-in itself is outside this program. */
    public void requestLogin() {
        com.tapcrowd.app.utils.ActivityLauncher.launch(requireActivity(), new android.content.Intent(),
                com.tapcrowd.app.utils.ActivityLauncher.LOGIN, "");
    }

    public void loadSession() {
        requestLogin();
    }

    public void showNotes() {
        requestLogin();
    }
}
