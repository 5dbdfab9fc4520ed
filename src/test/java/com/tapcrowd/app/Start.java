/*
 * Runs as a single Robolectric test that a command line drives through system properties: stub and
 * sql name the data files, settings and args are comma lists, screen and title pick what opens,
 * wait sets how long background work may run, and png names the output image. stubData feeds the
 * stub before the test body runs; start then writes the settings, loads the SQL, opens the screen,
 * pumps the main looper, prints the visible texts and draws the window into a PNG.
 */
package com.tapcrowd.app;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The start command (see README), not part of the test run: does the host's part. Starts the server
 * stand-in on its data file, loads the SQL file into the app's database, opens TCActivity on the
 * screen and arguments given, prints the texts on screen and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends ScreenTest {

    /**
     * Read by the superclass's startStub before each run; a missing file aborts with
     * IllegalStateException.
     */
    @Override
    protected String stubData() {
        try {
            return Files.readString(Path.of(System.getProperty("stub", "stubs/data.json")));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "a=1,b=true" → entries; "true"/"false" become booleans. */
    private static Bundle bundle(String list) {
        Bundle bundle = new Bundle();
        for (String pair : list.split(",")) {
            String[] kv = pair.split("=", 2);
            // Pairs without an equals sign, including the single empty piece an empty list splits
            // into, are skipped; the limit of 2 keeps further equals signs in the value, so
            // "u=a=b" stores "a=b".
            if (kv.length < 2) continue;
            if (kv[1].equals("true") || kv[1].equals("false")) bundle.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            else bundle.putString(kv[0], kv[1]);
        }
        return bundle;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        Bundle settings = bundle(System.getProperty("settings", ""));
        // Settings are stored as strings, so a boolean parsed by bundle goes back to "true" or
        // "false".
        for (String name : settings.keySet()) setting(name, String.valueOf(settings.get(name)));
        String sqlFile = System.getProperty("sql", "");
        if (!sqlFile.isEmpty()) sql(Files.readString(Path.of(sqlFile)));

        TCActivity activity = open(System.getProperty("screen", "leaderboard"), System.getProperty("title", ""), bundle(System.getProperty("args", "")));
        // Runs the main looper every 20 ms for wait milliseconds, 3000 by default, whatever the
        // screen is doing, so real background work can finish.
        long end = System.currentTimeMillis() + Long.parseLong(System.getProperty("wait", "3000"));
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen \"" + activity.getTitle() + "\":");
        printTexts(decor);
        // The bitmap takes the laid-out size of the decor view.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("png", "target/screen.png"));
        // The absolute form gives a parent directory even for a bare file name, whose relative
        // parent would be null.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect; a failed encode fails the run.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("PNG: " + out);
    }
}
