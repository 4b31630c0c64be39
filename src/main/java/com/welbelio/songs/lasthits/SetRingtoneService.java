/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * request extras, copy writes the file and register records it. Any IOException or
 * RuntimeException along the way turns the reply into an ERROR broadcast. The reply always carries
 * the requested ringtone type and goes out through LocalBroadcastManager, so only receivers in
 * this process hear it.
 */
package com.welbelio.songs.lasthits;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default sound of one type: copies it (an asset, a local file, or a remote
 * song from the cache or the network) into the shared folder for that type, registers the copy
 * with the MediaStore and sets it with RingtoneManager. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.welbelio.songs.lasthits.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            // A missing item or a live stream is refused up front, so it ends in the ERROR reply
            // with this message.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("Not a track that can be copied");
            }
            File copy = copy(item, folder, type);
            Uri uri = register(copy, item, type);
            // This runs only after the copy is on disk and in the media store, so the default is
            // never pointed at a file that failed to copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own public folders; any other type value,
        // ringtone included, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The file is named after the item's uri, so copying the same track again overwrites the
        // earlier copy, and register then records it anew.
        File target = new File(dir, AudioItem.getFileName(item.uri));
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        InputStream in;
        // Sources are tried in order: a bundled asset, under folder when one is given; then a
        // cached download, which spares the network even for a remote track; then the remote uri;
        // then uri as a local path. When getCacheMap gives null, the cache step is skipped.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (cache != null && cache.isCached(item.uri)) {
            in = new FileInputStream(cache.getFilePath(item.uri));
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        // Declaring in as a resource closes it even when opening the output file fails.
        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }

    /**
     * Registers the copy as a sound of the type, replacing an earlier row for the same file.
     */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Any row with the same path is removed first, so setting the same file again leaves one
        // row, not two.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        return uri;
    }
}
