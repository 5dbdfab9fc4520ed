package com.tapcrowd.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.AppUtils;

/**
 * The app's one activity: shows the screen its intent names (extra "screen"), with the intent's
 * extras as the fragment's arguments and the extra "title" in the action bar.
 */
public class TCActivity extends AppCompatActivity {

    private static final String CONTENT = "content";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init(this);
        setTitle(getIntent().getStringExtra(ActivityLauncher.EXTRA_TITLE));
        String fragmentClass = ActivityLauncher.fragmentFor(getIntent().getStringExtra(ActivityLauncher.EXTRA_TYPE));
        if (savedInstanceState == null && fragmentClass != null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass);
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, CONTENT).commitNow();
        }
    }

    public Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentByTag(CONTENT);
    }

    /** Results of requests the activity itself started (request codes below 0x10000) go on to the screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xffff0000) == 0 && getContentFragment() != null) {
            getContentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode & 0xffff0000) == 0 && getContentFragment() != null) {
            getContentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getContentFragment();
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) return;
        super.onBackPressed();
    }
}
