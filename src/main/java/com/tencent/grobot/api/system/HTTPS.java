/*
 * Runs HTTP GET and POST requests and file downloads, on an executor from Threads or, for
 * downloadSync, on the caller's thread. Results reach a Listener as a status code plus a string: 0
 * on success, 302 for a redirect, -101 for a malformed URL, -102 for a protocol error, -103 for an
 * I/O error. Requests call only their own listener. Download listeners are kept per URL in a map
 * on a lazily created singleton. They receive progress for each chunk and one final result, after
 * which the URL's entry is removed.
 */
package com.tencent.grobot.api.system;

import android.text.TextUtils;

import com.tencent.grobot.api.common.ApiLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class HTTPS {

    private static final String TAG = "HTTPS";

    public  static final  String METHOD_POST = "POST";

    public  static final  String METHOD_GET  = "GET";

    /**
     * Initialization-on-demand holder: INSTANCE is created once, the first time any static method
     * touches Holder, and JVM class initialization keeps that creation single and thread-safe.
     */
    private static final class Holder {

        public static final HTTPS INSTANCE = new HTTPS();

    }

    public interface Listener {

        /**
         * 响应结果
         * @param status 状态
         * @param message 消息
         */
        void onHttpResponse(int status, String message);

        /**
         * 下载进度
         * @param current 当前字节
         * @param total 总字节
         */
        void onDownloadProgress(long current, long total);
    }
    /**
     * 下载监听，按地址分组
     */
    private final ConcurrentHashMap<String, ArrayList<Listener>>   downloadListeners   = new ConcurrentHashMap<>();
    /**
     * @param url 地址
     * @param downloadListener 下载监听
     */
    public static void addDownloadListener(String url, Listener downloadListener){
        // A null listener is dropped here, so the notify loops never see a null entry.
        if(downloadListener == null) return;
        // Locking the map makes the get-then-put atomic; without it, two threads could each create
        // a list for the same URL and one registration would be lost.
        synchronized (Holder.INSTANCE.downloadListeners) {
            ArrayList<Listener> listeners = Holder.INSTANCE.downloadListeners.get(url);
            if (listeners == null) {
                listeners = new ArrayList<>();
                Holder.INSTANCE.downloadListeners.put(url, listeners);
            }
            listeners.add(downloadListener);
        }
    }

    /**
     * Every listener for url gets the final status, then the whole entry is dropped, so a later
     * download of the same URL starts with an empty list. For example, two listeners both receive
     * -103, and has(url) then returns false.
     */
    private void notifyAndRemoveDownloadResult(int status, String url, String message){
        synchronized (downloadListeners) {
            ArrayList<Listener> downloadListeners = this.downloadListeners.get(url);
            if (downloadListeners != null) {
                for (Listener listener : downloadListeners) {
                    listener.onHttpResponse(status, message);
                }
                this.downloadListeners.remove(url);
            }
        }
    }

    /**
     * Callbacks run on the downloading thread while the map lock is held, so add or remove calls
     * from other threads wait until every listener has returned.
     */
    private void notifyDownloadProgress(String url, long current, long total){
        synchronized (downloadListeners) {
            ArrayList<Listener> downloadListeners = this.downloadListeners.get(url);
            if (downloadListeners != null) {
                for (Listener listener : downloadListeners) {
                    listener.onDownloadProgress(current, total);
                }
            }
        }
    }

    /**
     * @param url 地址
     * @param downloadListener 下载监听
     */
    public static void removeDownloadListener(String url, Listener downloadListener) {
        if(downloadListener == null) return;
        synchronized (Holder.INSTANCE.downloadListeners) {
            ArrayList<Listener> listeners = Holder.INSTANCE.downloadListeners.get(url);
            // An emptied list stays in the map, so has(url) keeps returning true until the
            // download's result removes the entry.
            if(listeners != null) listeners.remove(downloadListener);
        }
    }

    /**
     * True from the first addDownloadListener for url until that URL's result is delivered.
     */
    public static boolean has(String url) {
        synchronized (Holder.INSTANCE.downloadListeners) {
            return Holder.INSTANCE.downloadListeners.containsKey(url);
        }
    }

    private HTTPS(){}

    /**
     * @param url 地址
     * @param listener 监听
     */
    public static boolean get(String url, Listener listener){
        // A null or empty URL returns false with no callback. True means only that the request was
        // queued, not that it succeeded.
        if (TextUtils.isEmpty(url)) {
            ApiLog.i(TAG, "url:" + url);
            return false;
        }

        sendUrlRequest(url, METHOD_GET, null, listener);

        return true;
    }

    /**
     * @param url  地址
     * @param data 要发送到服务器的json数据
     * @param listener 监听
     */
    public static boolean post(String url, JSONObject data, Listener listener) {
        if (TextUtils.isEmpty(url)) {
            ApiLog.d(TAG, "url:" + url);
            return false;
        }
        sendUrlRequest(url, METHOD_POST, data, listener);
        return true;
    }

    /**
     * Returns at once, and the transfer runs on the network executor.
     */
    public static void download(final String url, final String path, final Listener listener){
        downloadInternal(url, path, listener, false);
    }

    /**
     * Runs the transfer on the calling thread and returns only after the listeners have received
     * the result.
     */
    public static void downloadSync(final String url, final String path, final Listener listener){
        downloadInternal(url, path, listener, true);
    }

    private static void downloadInternal(final String url, final String path, final Listener listener, boolean isSync){
        // Rejected input registers and notifies nobody.
        if(TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            ApiLog.i(TAG, "download error, url=" + url + ", path=" + path);
            return;
        }

        // Listeners are shared by every download of the same URL: whichever run finishes first
        // notifies all of them and removes the entry.
        addDownloadListener(url, listener);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                HttpURLConnection conn = null;
                FileOutputStream fileOutput = null;
                // Stays 0 only if no exception is caught below.
                int status = 0;
                ApiLog.i(TAG, "start download:" + url + ", path:" + path);
                long startTime = System.currentTimeMillis();
                try {
                    URL u = new URL(url);
                    File file = new File(path);
                    conn = (HttpURLConnection)u.openConnection();
                    conn.setRequestMethod(METHOD_GET);
                    conn.setDoOutput(false);
                    conn.connect();
                    // The target file is created or truncated only after the connection has been
                    // made.
                    fileOutput = new FileOutputStream(file);
                    inputStream = conn.getInputStream();
                    String lengthStr = conn.getHeaderField("Content-Length");
                    long contentLength = 0;
                    // A missing or unparsable Content-Length, such as "abc", leaves the total at
                    // 0, so listeners receive 0 as the total.
                    if(lengthStr != null){
                        try{
                            contentLength = Long.parseLong(lengthStr);
                        }catch (NumberFormatException e){
                            contentLength = 0;
                        }
                    }
                    byte[] buffer = new byte[1024];
                    int bufferLength;
                    long totalReceived = 0;
                    // read returns -1 at end of stream. Each pass reports the running total, so a
                    // 2500-byte body read in full 1024-byte chunks reports 1024, 2048, 2500.
                    while((bufferLength = inputStream.read(buffer)) > 0 ){
                        fileOutput.write(buffer,0,bufferLength);
                        totalReceived += bufferLength;
                        Holder.INSTANCE.notifyDownloadProgress(url, totalReceived, contentLength);
                    }
                    ApiLog.i(TAG, "download finish, url:" + url + " size:" + totalReceived + " cost:" + (System.currentTimeMillis() - startTime) + "ms");
                } catch (MalformedURLException e) {
                    ApiLog.e(TAG, "download, MalformedURLException, url=" + url, e);
                    status = -101;
                }catch(IOException e){
                    ApiLog.e(TAG, "download, IOException, url=" + url, e);
                    // HttpURLConnection.getInputStream throws IOException for error statuses such
                    // as 404, so those also end as -103.
                    status = -103;
                } catch (Throwable e) {
                    // unexpected failure: listeners get -1, then the error propagates
                    status = -1;
                    throw e;
                } finally {
                    // Each close has its own try, so one failing close cannot skip the others or
                    // the final notification.
                    if (null != fileOutput) {
                        try {
                            fileOutput.close();
                        } catch (IOException e) {
                            ApiLog.e(TAG, "download, fileOutput close failed, url=" + url, e);
                        }
                    }
                    if(null != inputStream){
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            ApiLog.e(TAG, "download, inputStream close failed, url=" + url, e);
                        }
                    }
                    if(null != conn) {
                        conn.disconnect();
                    }
                    // The message is the local path, not a body. On failure, the file there may be
                    // missing or partial.
                    Holder.INSTANCE.notifyAndRemoveDownloadResult(status, url, path);
                }
            }
        };
        if(isSync){
            task.run();
        } else {
            Threads.networkExecutor().execute(task);
        }
    }

    private static void sendUrlRequest(final String url, final String method, final JSONObject data, final Listener listener) {
        // Always asynchronous. The finally block calls the listener once per request, even when an
        // unchecked error escapes, in which case it keeps the initial -1.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int status = -1;
                BufferedReader reader = null;
                HttpURLConnection conn = null;
                StringBuilder response = new StringBuilder();
                try {
                    URL u = new URL(url);

                    conn = (HttpURLConnection)u.openConnection();

                    conn.setRequestMethod(method);

                    // Waits up to 10 s to connect and 5 s for each read.
                    conn.setConnectTimeout(10000);

                    conn.setReadTimeout(5000);

                    // POST requires non-null data. The JSON text is sent as UTF-8 bytes. GET skips
                    // this branch, which is why get can pass null.
                    if(METHOD_POST.equals(method)) {
                        conn.setRequestProperty("Content-Type", "application/json; utf-8");
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setDoOutput(true);
                        String postData = data.toString();
                        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                        out.write(postData.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }

                    // Sends the request, including any POST body written above, and reads the
                    // status line.
                    int code = conn.getResponseCode();
                    // Covers 301, 302 and 303, which are all reported as 302. For example, a 303
                    // reaches the listener as status 302 with the Location header value.
                    if( code >= HttpURLConnection.HTTP_MOVED_PERM && code <= HttpURLConnection.HTTP_SEE_OTHER) {
                        // redirect: the body carries the target location
                        status = 302;
                        response.append(conn.getHeaderField("location"));
                    } else {
                        // Any other code reads the body. Lines are concatenated without
                        // separators, so "a\nb" arrives as "ab". The reader uses the platform
                        // default charset.
                        InputStream in = conn.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        status = 0;
                    }
                } catch (MalformedURLException e) {
                    ApiLog.e(TAG, "sendUrlRequest, MalformedURLException, url=" + url, e);
                    status = -101;
                } catch (ProtocolException e) {
                    ApiLog.e(TAG, "sendUrlRequest, ProtocolException, url=" + url, e);
                    status = -102;
                }catch(IOException e){
                    ApiLog.e(TAG, "sendUrlRequest, IOException, url=" + url, e);
                    status = -103;
                } finally {
                    if(null != reader) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            ApiLog.e(TAG, "sendUrlRequest, reader close failed, url=" + url, e);
                        }
                    }
                    if(null != conn) {
                        conn.disconnect();
                    }
                    // Runs on the executor thread, not the caller's. On failure, the message is
                    // whatever had been read before the exception, often empty.
                    listener.onHttpResponse(status, response.toString());
                }
            }
        };
        Threads.networkExecutor().execute(task);
    }

    /**
     * No-op implementation, so callers override only the callback they need.
     */
    public static class BaseListener implements Listener {

        @Override
        public void onHttpResponse(int status, String message) {

        }

        @Override
        public void onDownloadProgress(long current, long total) {

        }

    }
}
