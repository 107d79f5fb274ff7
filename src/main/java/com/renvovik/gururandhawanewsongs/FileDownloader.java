/*
 * Downloads one URI per start command, each queued on the single worker thread, so downloads run
 * one after another. The result broadcast starts as DOWNLOADED, carrying TO_PATH and AUTOPLAY. It
 * is replaced by CANCELLED when fetch reports an incomplete body, or by ERROR with a message when
 * fetch throws. If the target file exists and OVERWRITE is false, no request is made and
 * DOWNLOADED is still sent. fetch broadcasts DOWNLOADING once the reply is accepted, then streams
 * the body. onDestroy sets a flag that the streaming loop checks between reads.
 */
package com.renvovik.gururandhawanewsongs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads one URI a start command to TO_PATH, off the main thread, and tells how it went
 * through the FileDownloader broadcasts. The body is written to a temp file first and renamed
 * when complete, so TO_PATH never holds half a file.
 */
public class FileDownloader extends BackgroundService
{
    /**
     * volatile because onDestroy writes it on the main thread while the worker thread reads it
     * inside fetch.
     */
    private volatile boolean destroyed;

    /**
     * Where a file is written while it downloads
     */
    static String tempPath(String path)
    {
        // The same suffix is used by AudioCacheMap.getTempPath, so both agree on where the partial
        // file lives.
        return path + ".tmp";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        final String from = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI");
        final String to = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.TO_PATH");
        // A null Accept extra means no Accept header is sent.
        final String accept = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.renvovik.gururandhawanewsongs.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.renvovik.gururandhawanewsongs.extra.OVERWRITE", false);
        // A null list means no content type is refused.
        final List<String> unacceptable = intent.getStringArrayListExtra("com.renvovik.gururandhawanewsongs.extra.UNACCEPTABLE_MIME_TYPES");
        worker.execute(() -> {
            // DOWNLOADED is the default, so the skipped case (file present, no overwrite) reports
            // DOWNLOADED with TO_PATH too.
            Intent result = broadcast("DOWNLOADED", from);
            result.putExtra("com.renvovik.gururandhawanewsongs.extra.TO_PATH", to);
            result.putExtra("com.renvovik.gururandhawanewsongs.extra.AUTOPLAY", autoplay);
            File target = new File(to);
            // With OVERWRITE false and the file already there, nothing is fetched and the existing
            // file is left as it is.
            if (overwrite || !target.exists()) {
                try {
                    if (!fetch(from, to, accept, unacceptable)) {
                        // The replacement intent carries only FROM_URI; TO_PATH and AUTOPLAY are
                        // dropped.
                        result = broadcast("CANCELLED", from);
                    }
                }
                catch (IOException | RuntimeException e) {
                    // RuntimeException is caught as well, for example the ClassCastException
                    // raised when a non-HTTP URI such as a file: URI yields a different connection
                    // type.
                    result = broadcast("ERROR", from);
                    // Some exceptions have a null message, so toString() supplies the class name
                    // instead.
                    result.putExtra("com.renvovik.gururandhawanewsongs.extra.ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
                }
            }
            // Sent for every outcome, so this startId is always passed to stopSelf.
            reply(result, startId);
        });
        return START_NOT_STICKY;
    }

    /**
     * Returns false when the service was destroyed before the body was complete
     */
    private boolean fetch(String from, String to, String accept, List<String> unacceptable) throws IOException
    {
        File temp = new File(tempPath(to));
        boolean complete = false;
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request and reads the status line; the body is read later
            // from getInputStream.
            int code = connection.getResponseCode();
            // Any status outside 2xx is an error. For example, a 404 throws "HTTP 404 for <uri>",
            // which becomes the ERROR_MESSAGE.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            // "text/html; charset=utf-8" becomes "text/html". A missing header becomes "", which
            // is also checked against the list.
            String mime = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptable != null && unacceptable.contains(mime)) {
                throw new IOException("Unacceptable content type " + mime + " for " + from);
            }
            Intent downloading = broadcast("DOWNLOADING", from);
            downloading.putExtra("com.renvovik.gururandhawanewsongs.extra.TO_PATH", to);
            // A startId of -1 sends the broadcast without stopping the service mid-download.
            reply(downloading, -1);
            // try-with-resources closes both streams before the rename below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    // Checked after each read, so a cancel takes effect once the blocked read
                    // returns. That buffer is not written, and finally deletes the temp file.
                    if (destroyed) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                }
            }
            // renameTo reports failure by returning false, so it is turned into an IOException and
            // ends in ERROR.
            if (!temp.renameTo(new File(to))) {
                throw new IOException("Unable to move " + temp + " to " + to);
            }
            // Set only after the rename succeeds, so finally deletes the temp file on every error
            // and cancel path.
            complete = true;
            return true;
        }
        finally {
            // No partial file stays after an error or a cancel
            if (!complete) {
                temp.delete();
            }
            // Runs on every path, including the early cancel return and any exception.
            connection.disconnect();
        }
    }

    private static Intent broadcast(String action, String from)
    {
        Intent broadcast = new Intent("com.renvovik.gururandhawanewsongs.FileDownloader.broadcast." + action);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI", from);
        return broadcast;
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy shuts the worker down; shutdown does not interrupt a running
        // task, so this flag is what stops a download in progress.
        destroyed = true;
        super.onDestroy();
    }
}
