/*
 * Provides one shared HTTP helper for the app: a lazily created instance that owns a single Volley
 * request queue and an ImageLoader with a bitmap cache built on that same queue. request and post
 * turn a parameter map into JSON with Gson and have HttpParamTools build the URL from the method
 * name and that JSON. They then enqueue a GET StringRequest or a StringPostRequest whose body is
 * the given data. If building the request throws, the exception is logged and handed to the error
 * listener as a VolleyError instead of propagating. destroy cancels everything queued and sets the
 * queue field to null, so it has to be the last call made on the instance.
 */
package com.evnovio.fdoctor.util.net.http;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evnovio.fdoctor.util.image.BitmapCache;
import com.google.gson.Gson;

import java.util.Map;

/**
 * 网络请求管理类
 */
public class HttpManager {
    private static final String TAG = "HttpManager";

    /**
     * Created on the first getInstance call and kept afterwards, so the context given by later
     * calls is ignored.
     */
    private static HttpManager s_Manager = null;

    /**
     * Assigned in the constructor, which getInstance runs once, so all callers share this loader
     * and its cache.
     */
    public static ImageLoader imageLoader;


    /**
     * Every call returns the same instance once it exists.
     */
    public static HttpManager getInstance(Context context) {
        if (s_Manager == null) {
            s_Manager = new HttpManager(context);
        }
        return s_Manager;
    }

    protected Context mContext;

    // 请求队列
    protected RequestQueue mRequestQueue;

    private HttpManager(Context context) {
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(mContext);

        // Image fetches go through the same request queue as the string requests.
        imageLoader= new ImageLoader(mRequestQueue, new BitmapCache());
    }

    public void add(Request<?> request) {
        mRequestQueue.add(request);
    }

    public void destroy() {
        // No request carries a tag, so every request in the queue is cancelled.
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        mRequestQueue = null;
    }

    public RequestQueue getQueue() {
        return mRequestQueue;
    }

    /**
     * 使用Get方法访问网络
     *
     * @param method   方法
     * @param paramsMap    参数
     * @param l        请求监听器
     * @param errl     错误处理监听器
     */
    public void request(String method, Map<String, Object> paramsMap, Response.Listener<String> l,
                        Response.ErrorListener errl) {

        try {
            Log.d(TAG, "=====> method: " + method);

            // Gson writes the map as a JSON object, so a map of id to 3 becomes {"id":3}, and a
            // null map becomes the text null.
            String params = new Gson().toJson(paramsMap);
            Log.d(TAG, "=====> params: " + params);

            String url = HttpParamTools.getUrl(method, params);
            Log.d(TAG, "=====> url: " + url);

            // This three-argument StringRequest constructor uses the GET method, and the listeners
            // run when Volley delivers the response.
            StringRequest request = new StringRequest(url, l, errl);
            mRequestQueue.add(request);
        } catch (Exception e) {
            Log.e(TAG, "=====> request error", e);
            // The error listener is called directly on the calling thread, so errl must be
            // non-null here.
            errl.onErrorResponse(new VolleyError(e));
        }
    }

    /**
     * POST方式访问网络
     */
    public void post(String method, Map<String, Object> paramsMap, String data, Response.Listener<String> l,
                        Response.ErrorListener errl) {

        try {
            Log.d(TAG, "=====> method: " + method);

            String params = new Gson().toJson(paramsMap);
            Log.d(TAG, "=====> params: " + params);

            String url = HttpParamTools.getUrl(method, params);

            Log.d(TAG, "=====> data: " + data);
            Log.d(TAG, "=====> POST url: " + url);

            // The URL still carries the JSON parameters, while data travels separately as the
            // request body.
            StringPostRequest request = new StringPostRequest(url, data, l, errl);
            mRequestQueue.add(request);
        } catch (Exception e) {
            Log.e(TAG, "=====> request error", e);
            errl.onErrorResponse(new VolleyError(e));
        }
    }

    /**
     * 封装POST请求具体实现
     */
    public class StringPostRequest extends StringRequest {
        /**
         * Raw body text returned by getBody, which must be non-null by the time Volley sends the
         * request.
         */
        String mData;

        /**
         * Lets the caller choose any Volley method while still sending mData as the body.
         */
        public StringPostRequest(int method, String url, String data, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);

            mData = data;
        }

        public StringPostRequest(String url, String data, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
            super(Request.Method.POST, url, listener, errorListener);

            mData = data;
        }

        /**
         * Volley calls this when it writes the request, and String.getBytes() encodes mData with
         * the platform default charset.
         */
        @Override
        public byte[] getBody() throws AuthFailureError {
            return mData.getBytes();
        }
    }
}
