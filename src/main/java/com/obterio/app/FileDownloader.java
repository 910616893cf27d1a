/*
 * Each request runs on the service's worker thread. It broadcasts DOWNLOADING, opens an HTTP
 * connection, rejects error codes and listed MIME types, streams the body to the file with one
 * PROGRESS broadcast per read, and ends with DOWNLOADED. Any IOException or RuntimeException
 * deletes the partial file and sends ERROR with the exception's text. reply is shared with the
 * other cache services, so every answer carries the request's extras.
 */
package com.obterio.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI to TO_PATH for AudioCacheService and reports DOWNLOADING, PROGRESS, DOWNLOADED
 * or ERROR by local broadcast, each echoing the start intent's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.obterio.app.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromURI = intent.getStringExtra("com.obterio.app.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.obterio.app.extra.TO_PATH"));
        // DOWNLOADING goes out before connecting, so even a connection that fails is answered with
        // this followed by ERROR.
        reply(this, intent, PREFIX + "DOWNLOADING", new Intent());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra("com.obterio.app.extra.ACCEPT_HEADER"));
                // getResponseCode sends the request; any code of 400 or more becomes an
                // IOException such as "404 Not Found".
                if (connection.getResponseCode() >= 400) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // String.valueOf turns a missing type into "null", and the split drops parameters:
                // "audio/mpeg; charset=x" gives "audio/mpeg".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.obterio.app.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type)) {
                    throw new IOException("Unacceptable type " + type);
                }
                // getContentLength is -1 when the length is unknown, so TOTAL_BYTES can be -1.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                byte[] buffer = new byte[65536];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // read returns -1 at the end of the stream, which ends the loop; each pass
                    // writes up to 65536 bytes.
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // PROGRESS_BYTES is cumulative: two full reads report 65536 and then
                        // 131072.
                        reply(this, intent, PREFIX + "PROGRESS", new Intent()
                                .putExtra("com.obterio.app.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.obterio.app.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                // The connection is released whether streaming succeeds or throws.
                connection.disconnect();
            }
            // DOWNLOADED is sent only after both streams have been closed and the connection
            // released.
            reply(this, intent, PREFIX + "DOWNLOADED", new Intent());
        } catch (IOException | RuntimeException e) {
            // The partial file is removed whether or not it was created; the result of delete is
            // ignored.
            file.delete();
            reply(this, intent, PREFIX + "ERROR", new Intent().putExtra("com.obterio.app.extra.ERROR_MESSAGE", String.valueOf(e)));
        }
    }

    /**
     * Sends the local broadcast that answers a request of this or another cache service: it echoes
     * the request's extras, with the reply's own added.
     */
    static void reply(Context context, Intent request, String action, Intent reply) {
        // The reply's extras are added last, so they override request extras with the same key;
        // CATEGORY_DEFAULT is added so filters that list that category match.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request).putExtras(reply));
    }
}
