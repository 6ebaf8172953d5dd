/*
 * Sends HTTP POST requests, each on a new background thread, and delivers the outcome to the
 * listener on the main thread through a Handler bound to the main looper.
 * requestSimpleDataFromServer sends form-encoded parameters, and uploadData sends the stored crash
 * log as a JSON array. Only status 200 counts as success; any other status or an exception goes to
 * onRequestError. There is no retry, and pollTimes is always 0.
 */
package com.baidu.mgame.onesdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mgame.onesdk.crash.FileStorage;
import com.baidu.mgame.onesdk.netresponse.BaseResult;
import com.baidu.mgame.onesdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求：后台线程发送，结果回到主线程
 */
public class NetUtil {
    private static final String CHARSET = "UTF-8";
    /**
     * In milliseconds, used for both connect and read.
     */
    private static final int TIMEOUT = 15000;
    private static NetUtil mInstance;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whatever thread made the
     * request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface IRequestListener {
        void onRequestSuccess(BaseResult baseResult);

        void onRequestError(int pollTimes, int errorCode, String msg);
    }

    public static synchronized NetUtil getInstance() {
        if (mInstance == null) {
            mInstance = new NetUtil();
        }
        return mInstance;
    }

    private NetUtil() {
    }

    /**
     * 以表单形式提交参数
     */
    public void requestSimpleDataFromServer(String url, Map<String, String> params, IRequestListener listener) {
        StringBuilder body = new StringBuilder();
        try {
            // Pairs follow the map's iteration order; for example, {a=1, b=x y} gives a=1&b=x+y.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), CHARSET));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(url, body.toString(), "application/x-www-form-urlencoded; charset=" + CHARSET, listener);
    }

    /**
     * 上传缓存的崩溃日志，多条日志组成一个JSON数组
     */
    public void uploadData(Context context, String url, IRequestListener listener) {
        File file = FileStorage.getInstance(context).getUploadLogFile();
        // With no log file the body is the empty array "[]".
        String content = file == null ? "" : FileStorage.getInstance(context).readFile(file);
        // The content is wrapped in brackets unchanged, so the file must already hold JSON objects
        // separated by commas.
        post(url, "[" + content + "]", "application/json; charset=" + CHARSET, listener);
    }

    private void post(final String url, final String body, final String contentType, final IRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    // Writing the body sends the request; getResponseCode then waits for the
                    // reply.
                    OutputStream os = conn.getOutputStream();
                    os.write(body.getBytes(CHARSET));
                    os.close();
                    final int status = conn.getResponseCode();
                    // For status 400 and above the body comes from the error stream, which can be
                    // null, hence the check below.
                    InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    if (is != null) {
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                        is.close();
                    }
                    conn.disconnect();
                    // Read in full before posting, so the main thread only gets a finished string.
                    final String content = bos.toString(CHARSET);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only 200 is success; for example, 201 or 204 goes to onRequestError
                            // with the status as the code and the body as the message.
                            if (status == HttpURLConnection.HTTP_OK) {
                                listener.onRequestSuccess(new BaseResult(content));
                            } else {
                                listener.onRequestError(0, status, content);
                            }
                        }
                    });
                } catch (final Exception e) {
                    LogUtils.e("request " + url + " failed: " + e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestError(0, 1001, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
