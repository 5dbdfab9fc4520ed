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
}
