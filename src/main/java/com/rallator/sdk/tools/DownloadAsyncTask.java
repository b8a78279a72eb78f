/*
 * Downloads one file from a URL into the app's external files directory and reports whole-percent
 * progress. doInBackground does the network and disk work, while onPreExecute, onProgressUpdate
 * and onPostExecute pass events to the optional listener. The error field carries the failure text
 * from the background step to onPostExecute, which calls onError whenever the returned path is
 * null.
 */
package com.rallator.sdk.tools;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载安装包到应用自己的外部文件目录, 进度以百分比回调
 */
public class DownloadAsyncTask extends AsyncTask<String, Integer, String> {

    private static final String APK_NAME = "update.apk";

    private final Context context;
    private DownloadListener listener;
    private String error;

    public interface DownloadListener {
        void onStart();

        void onDownload(int progress);

        void onFinish(String path);

        void onError(String error);
    }

    //AsyncTask只能执行一次, 每次下载都要新的任务
    public static DownloadAsyncTask getInstance(Context context) {
        // Only the application context is kept, so a running download holds no reference to the
        // caller's Activity.
        return new DownloadAsyncTask(context.getApplicationContext());
    }

    private DownloadAsyncTask(Context context) {
        this.context = context;
    }

    public void setOnDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) listener.onStart();
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            int code = conn.getResponseCode();
            // Any status outside 200–299 ends the task without writing a file; a 404, for example,
            // becomes the error "HTTP 404".
            if (code / 100 != 2) {
                error = "HTTP " + code;
                return null;
            }
            int total = conn.getContentLength();
            // The name is fixed, so each download overwrites the last one.
            File file = new File(context.getExternalFilesDir(null), APK_NAME);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int last = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // getContentLength gives -1 when the size is unknown, and progress then stays
                    // 0. Example: 8192 of 100000 bytes gives 819200 / 100000 = 8. The long done
                    // keeps done * 100 from overflowing.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    // Only changed percentages are published, so the listener gets at most 101
                    // calls however small the reads are.
                    if (progress != last) {
                        last = progress;
                        publishProgress(progress);
                    }
                }
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Malformed URLs and I/O failures alike end here with a null path.
            error = e.toString();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) listener.onDownload(values[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        if (listener == null) return;
        if (path == null) {
            listener.onError(error);
        } else {
            listener.onFinish(path);
        }
    }
}
