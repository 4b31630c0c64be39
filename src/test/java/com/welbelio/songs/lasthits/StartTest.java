/*
 * Launches the playlist activity through AppHost under Robolectric with native graphics and checks
 * what a user first sees. It checks the toolbar title, one RecyclerView row per entry of the track
 * title and description arrays in the same order, and idle player controls with the play button
 * visible. Each value checked is also printed, and the decor view is then drawn into a bitmap that
 * is saved as a PNG. The text helper reads a TextView by id under whatever root view it is given.
 */
package com.welbelio.songs.lasthits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * Starts the app as its launcher would and prints what the screen shows; the README's start
 * command. It also writes a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void playlistScreenOpens() throws Exception {
        AppHost host = new AppHost();
        // The type witness fixes the controller's activity type, so get() returns an Audio573892
        // without a cast.
        Audio573892 activity = host.<Audio573892>launch().get();

        String title = String.valueOf(activity.getSupportActionBar().getTitle());
        System.out.println("Toolbar: " + title);
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio573892_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio573892_track_descriptions);
        // getChildCount counts only the rows the RecyclerView has laid out, so this holds only
        // while every track fits on the screen at once.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String rowTitle = text(row, R.id.item_title);
            String rowDescription = text(row, R.id.item_description);
            System.out.println("Row " + (i + 1) + ": " + rowTitle + " | " + rowDescription);
            assertEquals(titles[i], rowTitle);
            assertEquals(descriptions[i], rowDescription);
        }
        // With nothing played yet the bar must read "No track  0:00 / 0:00"; the two spaces and
        // the slash come from the separators joined here.
        String controls = text(activity.getWindow().getDecorView(), R.id.track_title) + "  "
                + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(activity.getWindow().getDecorView(), R.id.time_total);
        System.out.println("Controls: " + controls);
        assertEquals(activity.getString(R.string.Audio573892_activity_title), title);
        assertEquals("No track  0:00 / 0:00", controls);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap throws on a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target folder makes the
        // stream constructor throw and fails the test after all the checks have passed.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: target/screen.png");
    }

    /**
     * The cast is unchecked: a missing id gives a NullPointerException, and a view that is not a
     * TextView gives a ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView)root.findViewById(id)).getText().toString();
    }
}
