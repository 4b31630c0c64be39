/*
 * Robolectric tests of the row context menu and the toolbar share action on the Audio573892
 * screen. A chosen menu item either starts an ACTION_SEND share or asks SetRingtoneService to copy
 * a track and set it as the ringtone, notification or alarm sound. The service's RINGTONE_SET and
 * ERROR broadcasts are collected as short names, and the tests also check the default sound URIs,
 * the copied files, the toasts, and the dialog-to-settings-to-permission sequence needed when
 * system settings can't yet be written.
 */
package com.welbelio.songs.lasthits;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {
    private static final String RINGTONE = "com.welbelio.songs.lasthits.SetRingtoneService.";
    private AppHost host;
    private Audio573892 activity;
    /**
     * Filled by the receiver with each action minus the RINGTONE prefix, e.g. "RINGTONE_SET", so
     * the order of results can be compared as one string.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        activity = host.<Audio573892>launch().get();
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(RINGTONE.length()));
            }
        }, filter);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid, the check that decides whether default
     * sounds may be changed.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String sharedText() {
        // Takes the next started activity from the queue, so each call reads the share started by
        // the action just before it.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromARowAndFromTheToolbar() {
        // Context item 4 on row 2 shares the track's title and its address.
        host.chooseContextItem(activity, 2, 4);
        assertEquals("Listening to Night Song http://127.0.0.1:8080/songs/night.wav", sharedText());

        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the toolbar share names only "Last Hits"; once play starts row 0,
        // it names "Morning Tune".
        assertEquals("Listening to Last Hits", sharedText());

        activity.findViewById(R.id.play).performClick();
        host.pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tune", sharedText());
    }

    @Test
    public void eachKindOfSoundIsSetWithThePermissionsHeld() throws Exception {
        // songHost is started before any copy and stopped at the end, so rows whose songs are
        // fetched over the network can be copied.
        StandInServer songHost = new StandInServer(8080, 32);
        songHost.start();
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each pair is a context item id and the sound type it sets: item 1 ringtone, 2
        // notification, 3 alarm. kind[0] - 1 picks rows 0, 1 and 2 in turn.
        int[][] kinds = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        for (int[] kind : kinds) {
            host.chooseContextItem(activity, kind[0] - 1, kind[0]);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, kind[1]);
            assertNotNull(uri);
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
        // The copies land in the public folder for each type: row 0's file among ringtones and row
        // 2's among alarms.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "morning.wav").isFile());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "night.wav").isFile());
        songHost.stop();
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenAndTheStorageGrantLeadOn() {
        allowWriteSettings(false);
        host.chooseContextItem(activity, 0, 1);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        // Once WRITE_SETTINGS is allowed and the settings screen returns RESULT_OK, the storage
        // permission is requested next, and nothing is copied until it is granted.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        host.pump();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(results.isEmpty());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered with request code 1, after which the ringtone is set and one
        // RINGTONE_SET is broadcast.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertEquals("[RINGTONE_SET]", results.toString());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void whatCannotBeSetIsToldAndNothingIsCopied() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream, so asking to make it the notification sound gives a toast
        // instead of a copy.
        host.chooseContextItem(activity, 3, 2);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        // With external storage removed, setting row 0 as the alarm fails with a toast, and
        // nothing is broadcast for either refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.chooseContextItem(activity, 0, 3);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());

        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // On a device with no phone, the row menu leaves out item 1, the ringtone choice.
        assertFalse(host.contextMenu(activity, 0).contains(1));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theServiceReportsWhatItCannotCopy() {
        // The service is started directly: an asset file that doesn't exist, and a live item sent
        // with no ringtone type, each end in an ERROR broadcast.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(RINGTONE + "AUDIO_ITEM", new AudioItem("lost.wav", "Lost", "", AudioItem.Type.ASSET))
                .putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(RINGTONE + "AUDIO_ITEM", new AudioItem("http://127.0.0.1:8080/live", "Live", "", AudioItem.Type.LIVE)));
        host.pump();
        assertEquals("[ERROR, ERROR]", results.toString());
    }
}
