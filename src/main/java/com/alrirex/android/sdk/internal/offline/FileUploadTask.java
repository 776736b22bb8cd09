/*
 * Uploads queued files in the background, one HTTP request per file, and reports to a callback
 * when the run ends. doInBackground reads three parallel string arrays from the extras and builds
 * each request from a "method,url" entry and a comma-separated list of name=value headers whose
 * values are URI-decoded. Each request is sent synchronously through a shared client, which is
 * rebuilt when it is missing or its executor is shut down. A file is deleted after a 2xx reply or
 * after a status that retrying cannot change; otherwise it stays for a later run. The cancelled
 * flag stops the loop between files and decides the result handed to onPostExecute.
 */
package com.alrirex.android.sdk.internal.offline;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;

import com.alrirex.android.sdk._internal.ContentType;
import com.alrirex.android.sdk._internal.HttpBody;
import com.alrirex.android.sdk._internal.HttpCall;
import com.alrirex.android.sdk._internal.HttpClient;
import com.alrirex.android.sdk._internal.HttpEventListener;
import com.alrirex.android.sdk._internal.HttpHeaders;
import com.alrirex.android.sdk._internal.HttpRequest;
import com.alrirex.android.sdk._internal.HttpResponse;
import com.alrirex.android.sdk._internal.IoUtils;
import com.alrirex.android.sdk._internal.Logger;
import com.alrirex.android.sdk._internal.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple asynctask that handles file uploads. Uploaded files, and files that can never be
 * uploaded, are deleted.
 */
public class FileUploadTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Shared by all tasks and replaced inside doInBackground whenever it is null or its
     * dispatcher's executor has been shut down.
     */
    public static HttpClient sharedClient;

    public final UploadCallback callback;
    public final BaseBundle extras;

    /**
     * Volatile so that a write from another thread is seen by the loop, which checks it before
     * each file; a set flag also makes the task report false.
     */
    public volatile boolean cancelled;

    public FileUploadTask(UploadCallback callback, BaseBundle extras) {
        this.callback = callback;
        this.extras = extras;
    }

    @Override
    public Boolean doInBackground(Void... voids) {

        // Index i of each array describes the same upload, and the loop is bounded by
        // files.length, so the other two arrays need at least that many entries.
        String[] locations = extras.getStringArray("UPLOAD_REQUESTS");
        String[] files = extras.getStringArray("UPLOAD_FILES");
        String[] headers = extras.getStringArray("UPLOAD_HEADERS");

        int fileCount = files.length;
        for (int i = 0; i < fileCount && ! cancelled; i++) {
            String fileLocation = files[i];
            String endPoint = locations[i];
            String upstreamHeaders = headers[i];

            File file = new File(fileLocation);
            if (! file.exists()) {
                // not existing anymore as it seems.
                continue;
            }

            // request entry has the form "<method>,<url>"
            String[] requestParts = endPoint.split(",", 2);
            // With a split limit of 2 only the first comma separates, so "POST,a,b" gives method
            // "POST" and URL "a,b".
            String httpMethod = requestParts[0];
            String uploadUrl = requestParts[1];
            // Values are URI-decoded after splitting, so an encoded value may carry commas; for
            // example "Content-Type=text%2Fplain" maps Content-Type to "text/plain".
            String[] headerTokens = upstreamHeaders.split(",");
            Map<String, String> headerMap = new HashMap<>();
            for (String headerToken : headerTokens) {
                // The limit of 2 keeps any further '=' inside the value.
                String[] headerParts = headerToken.split("=", 2);
                headerMap.put(headerParts[0], Uri.decode(headerParts[1]));
            }

            HttpClient client = sharedClient;
            if (client == null || client.dispatcher.executorService().isShutdown()) {
                HttpClient.Builder clientBuilder = new HttpClient.Builder();
                sharedClient = new HttpClient(clientBuilder);
            }

            // Read again after the possible replacement so the fresh client is used.
            client = sharedClient;

            // The stream is closed by try-with-resources, and any IOException from reading or from
            // the call skips deletion, keeping the file for a later run.
            try (FileInputStream is = new FileInputStream(file)) {
                // The whole file is read into memory as the request body.
                byte[] fileBytes = StreamUtils.readBytes(is, -1);
                // Removing Content-Type keeps it out of the header loop, so it is sent only as the
                // body's media type.
                String contentType = headerMap.remove("Content-Type");

                HttpRequest.Builder urlBuilder = new HttpRequest.Builder().url(uploadUrl);

                // Stays null when parsing throws IllegalArgumentException, and the body is then
                // created without a media type.
                ContentType mediaType = null;
                try {
                    mediaType = ContentType.parse(contentType);
                } catch (IllegalArgumentException e) {
                    // unparseable content type: upload without one
                }

                HttpRequest.Builder reqBuilder = urlBuilder.method(httpMethod, HttpBody.create(mediaType, fileBytes));
                // Each remaining header is validated by checkName and checkValue before its name
                // and trimmed value are appended to the builder.
                for (String key : headerMap.keySet()) {
                    String value = headerMap.get(key);
                    HttpHeaders.Builder headerBuilder = reqBuilder.headers;
                    HttpHeaders.checkName(key);
                    HttpHeaders.checkValue(value, key);
                    headerBuilder.namesAndValues.add(key);
                    headerBuilder.namesAndValues.add(value.trim());
                }

                HttpRequest httpRequest = reqBuilder.build();

                HttpCall call = new HttpCall(client, httpRequest, false);
                call.eventListener = ((HttpEventListener.FixedFactory) client.eventListenerFactory).listener;
                HttpResponse response = call.execute();
                int status = response.code;
                // The response body is closed whatever the status, before the outcome is decided.
                IoUtils.closeQuietly(response.body.source());
                // Classification: 404 or 400 deletes the file, as does 501, while 408, 429, 3xx
                // and other 5xx codes such as 503 keep it for retry.
                if (status >= 200 && status < 300) {
                    // ok
                    file.delete();
                } else if (status >= 400 && status < 500 && status != 429 && status != 408 || status == 501) {
                    // client side error or server error that can't be processed -> there is no point to retry upload later
                    Logger.instance.error("IACore", "Upload irrecoverably failed for file " + file + ". status: " + status, new Object[0]);
                    file.delete();
                }
            } catch (IOException e) {
                // the file is kept
            }
        }

        // False whenever the task was cancelled, even if every file had already been uploaded.
        return ! cancelled;
    }

    @Override
    public void onPostExecute(Boolean success) {
        // AsyncTask runs this on the main thread; passing the task lets the callback tell which
        // run finished.
        callback.onUploadComplete(success, this);

    }
    public interface UploadCallback {
        void onUploadComplete(boolean success, FileUploadTask task);
    }
}
