// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves:
// a request built by AndroidNetworking.post or download. It runs with HttpURLConnection on a
// small pool of daemon threads (a post is sent as UTF-8 application/x-www-form-urlencoded, a
// download is a GET streamed to dirPath/fileName) and delivers its callbacks on the main thread.
// Priorities are accepted but requests run in the order they are made.
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ANRequest {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "AndroidNetworking");
        thread.setDaemon(true);
        return thread;
    });
    private static final Set<ANRequest> ACTIVE = new HashSet<>();
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final String url;
    private final Map<String, String> bodyParameters;
    private final String dirPath;
    private final String fileName;
    private final Object tag;
    private DownloadProgressListener downloadProgressListener;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    private ANRequest(String url, Map<String, String> bodyParameters, String dirPath, String fileName, Object tag) {
        this.url = url;
        this.bodyParameters = bodyParameters;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.tag = tag;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        submit(() -> {
            JSONObject response = new JSONObject(readBody());
            deliver(() -> listener.onResponse(response));
        }, listener::onError);
    }

    public <T> void getAsObjectList(Class<T> objectClass, final ParsedRequestListener<List<T>> listener) {
        submit(() -> {
            List<T> response = new Gson().fromJson(readBody(),
                    TypeToken.getParameterized(List.class, objectClass).getType());
            if (response == null) {
                throw new IOException("empty response");
            }
            deliver(() -> listener.onResponse(response));
        }, listener::onError);
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return this;
    }

    public void startDownload(final DownloadListener listener) {
        submit(() -> {
            HttpURLConnection conn = open();
            long totalBytes = conn.getContentLengthLong();
            File dir = new File(dirPath);
            dir.mkdirs();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        reportProgress(done, totalBytes);
                    }
                }
            }
            reportProgress(done, totalBytes);
            deliver(listener::onDownloadComplete);
        }, listener::onError);
    }

    static void cancelAll(Object tag) {
        List<ANRequest> matching = new ArrayList<>();
        synchronized (ACTIVE) {
            for (ANRequest request : ACTIVE) {
                if (tag != null && tag.equals(request.tag)) {
                    matching.add(request);
                }
            }
            ACTIVE.removeAll(matching);
        }
        for (ANRequest request : matching) {
            request.cancelled = true;
            HttpURLConnection conn = request.connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    private interface ErrorCallback {
        void onError(ANError error);
    }

    private void submit(Work work, ErrorCallback onError) {
        synchronized (ACTIVE) {
            ACTIVE.add(this);
        }
        EXECUTOR.execute(() -> {
            try {
                if (!cancelled) {
                    work.run();
                }
            } catch (Exception e) {
                ANError error = e instanceof ANError ? (ANError) e : new ANError(e);
                deliver(() -> onError.onError(error));
            } finally {
                HttpURLConnection conn = connection;
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /** Runs the final callback on the main thread unless the request was cancelled by then. */
    private void deliver(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (ACTIVE) {
                ACTIVE.remove(this);
            }
            if (!cancelled) {
                callback.run();
            }
        });
    }

    private void reportProgress(long done, long totalBytes) {
        final DownloadProgressListener listener = downloadProgressListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!cancelled) {
                    listener.onProgress(done, totalBytes);
                }
            });
        }
    }

    /** Connects, sends the form body of a post, and throws ANError for a non-2xx answer. */
    private HttpURLConnection open() throws IOException, ANError {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        if (bodyParameters != null) {
            byte[] body = encodeForm(bodyParameters).getBytes("UTF-8");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        int code = conn.getResponseCode();
        if (code < 200 || code > 299) {
            InputStream errorStream = conn.getErrorStream();
            throw new ANError(code, errorStream == null ? "" : readAll(errorStream));
        }
        return conn;
    }

    private String readBody() throws IOException, ANError {
        try (InputStream in = open().getInputStream()) {
            return readAll(in);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String encodeForm(Map<String, String> parameters) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    public static class PostRequestBuilder {
        private final String url;
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private Object tag;

        PostRequestBuilder(String url) {
            this.url = url;
        }

        /** A null value is left out of the form. */
        public PostRequestBuilder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        /**
         * Adds each field of the object, as Gson writes it, as one form parameter: a plain value
         * as its text, a nested object or array as its JSON.
         */
        public PostRequestBuilder addBodyParameter(Object object) {
            if (object != null) {
                JsonElement tree = new Gson().toJsonTree(object);
                if (tree.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> field : tree.getAsJsonObject().entrySet()) {
                        JsonElement value = field.getValue();
                        if (value.isJsonPrimitive()) {
                            bodyParameters.put(field.getKey(), value.getAsString());
                        } else if (!value.isJsonNull()) {
                            bodyParameters.put(field.getKey(), value.toString());
                        }
                    }
                }
            }
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, new LinkedHashMap<>(bodyParameters), null, null, tag);
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;

        DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, null, dirPath, fileName, tag);
        }
    }
}
