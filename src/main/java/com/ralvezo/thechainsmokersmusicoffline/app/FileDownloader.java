/*
 * Each request is handled on the IntentService worker thread. onHandleIntent sends DOWNLOADING
 * first and then hands the work to download, which returns null on success or an error message.
 * Every broadcast is built by result, so each one carries the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME, and send delivers it through LocalBroadcastManager. Only the DOWNLOADED
 * broadcast also carries the autoplay extras.
 */
package com.ralvezo.thechainsmokersmusicoffline.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP. Broadcasts DOWNLOADING, then PROGRESS while reading,
 * then DOWNLOADED or ERROR; each carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as given.
 * A failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    /// Progress is broadcast at most this often while reading, and once at the end
    private static final long PROGRESS_INTERVAL_MS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        // TO_PATH is a precondition: without it new File throws NullPointerException before any
        // broadcast is sent.
        final File file = new File(intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TO_PATH"));

        // The service has already decided to download, so an existing file is replaced.
        send(result(intent, "DOWNLOADING"));

        // A non-null message means the download failed, so ERROR is sent and DOWNLOADED never
        // follows.
        final String error = download(intent, file);

        if ( null != error ) {
            send(result(intent, "ERROR")
                    .putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.ERROR_MESSAGE", error));
            return;
        }

        final Intent downloaded = result(intent, "DOWNLOADED");

        // AUTOPLAY defaults to false when the request lacks it, and AUTOPLAY_INTENT is passed
        // through as it came, possibly null.
        downloaded.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.AUTOPLAY",
                intent.getBooleanExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.AUTOPLAY", false));
        downloaded.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.AUTOPLAY_INTENT",
                intent.getParcelableExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.AUTOPLAY_INTENT"));
        send(downloaded);
    }

    /// Fetches the file and returns null, or a readable error message
    private String download( final Intent intent, final File file ) {
        HttpURLConnection connection = null;
        OutputStream out = null;

        try {
            connection = (HttpURLConnection)new URL(intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.ACCEPT_HEADER"));

            // getResponseCode sends the request. Any code but 200, such as 206 or 404, returns an
            // error and no file is opened.
            final int code = connection.getResponseCode();

            if ( HttpURLConnection.HTTP_OK != code )
                return getString(R.string.download_error_http, code);

            final String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg". A
            // missing Content-Type becomes "", which is rejected only when the list holds "".
            final String mimeType = null == type ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.ralvezo.thechainsmokersmusicoffline.app.extra.UNACCEPTABLE_MIME_TYPES");

            // Without the UNACCEPTABLE_MIME_TYPES extra, every type is accepted.
            if ( null != unacceptable && unacceptable.contains(mimeType) )
                return getString(R.string.download_error_mime, mimeType);

            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            final long total = connection.getContentLength();
            final InputStream in = connection.getInputStream();
            final byte[] buffer = new byte[16384];
            long progress = 0;
            // lastSent starts at 0, so the first chunk sends progress at once; after that, with
            // chunks every 100 ms, roughly every third chunk sends progress.
            long lastSent = 0;

            out = new FileOutputStream(file);
            // read returns -1 at end of stream; a zero-byte read just loops again.
            for ( int count = in.read(buffer); count >= 0; count = in.read(buffer) ) {
                out.write(buffer, 0, count);
                progress += count;
                if ( SystemClock.uptimeMillis() - lastSent >= PROGRESS_INTERVAL_MS ) {
                    sendProgress(intent, progress, total);
                    lastSent = SystemClock.uptimeMillis();
                }
            }
            out.close();
            // Clearing out marks the file as complete, so the catch block will not delete it.
            out = null;
            // This final send reports the full byte count even when the last periodic send was
            // under 250 ms ago.
            sendProgress(intent, progress, total);
            return null;
        } catch (IOException ioe) {
            // Only a file this call opened is deleted. A failure before opening, such as a
            // connection error, leaves any file already at TO_PATH untouched.
            if ( null != out ) {
                try {
                    out.close();
                } catch (IOException closing) {
                }
                file.delete();
            }
            return getString(R.string.download_error_network, ioe.toString());
        } finally {
            // This also runs on the early returns for a bad HTTP code or MIME type.
            if ( null != connection )
                connection.disconnect();
        }
    }

    private void sendProgress( final Intent intent, final long progress, final long total ) {
        send(result(intent, "PROGRESS")
                .putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.PROGRESS_BYTES", progress)
                .putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TOTAL_BYTES", total));
    }

    /// A broadcast of the given kind with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME
    private static Intent result( final Intent intent, final String kind ) {
        final Intent result = new Intent("com.ralvezo.thechainsmokersmusicoffline.app.FileDownloader.broadcast." + kind);

        // Receivers must name the default category in their filter, or these broadcasts will not
        // match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI",
                intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI"));
        result.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TO_PATH",
                intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TO_PATH"));
        result.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.AUDIO_CACHE_FILENAME",
                intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.AUDIO_CACHE_FILENAME"));
        return result;
    }

    private void send( final Intent broadcast ) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
