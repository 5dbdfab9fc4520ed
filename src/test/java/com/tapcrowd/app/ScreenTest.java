package com.tapcrowd.app;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import database.Database;
import localization.Strings;
import stubs.StubServer;

/** Starts the server stand-in and opens screens the way the app does: ActivityLauncher's intent for TCActivity. */
public abstract class ScreenTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected StubServer stub;

    /** The stub's data for this test, as JSON. */
    protected String stubData() {
        return "{}";
    }

    @Before
    public void startStub() throws Exception {
        AppUtils.init(app);
        stub = new StubServer(0, stubData());
        setting("server_url", stub.url());
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    protected void setting(String name, String value) {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(name, value).commit();
    }

    /** Signs the registrant in as the sign-in would leave it: a registrant row and the user_id setting. */
    protected void signIn(String id) {
        sql("INSERT INTO registrant (id, firstname, name) VALUES ('" + id + "', 'Me', 'Myself');");
        setting("user_id", id);
    }

    /** The texts shown inside the view, one a line. */
    protected static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** The action-bar icon is tinted, in a colour other than the bar's, so that it shows on the bar. */
    protected static void assertShowsOnTheBar(Drawable icon) {
        assertNotNull(icon.getColorFilter());
        assertNotEquals(new PorterDuffColorFilter(Strings.getColor("actionbarBackgroundColor"), PorterDuff.Mode.SRC_IN), icon.getColorFilter());
    }

    protected void sql(String script) {
        Database.execScript(Database.getDatabase(), script);
    }

    protected TCActivity open(String type, String title, Bundle extras) {
        ActivityLauncher.launch(app, new Intent().putExtras(extras), type, title);
        TCActivity activity = Robolectric.buildActivity(TCActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /** The next screen the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work is real). */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
