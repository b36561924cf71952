/*
 * Volley request that downloads one audio URL at low priority and writes the bytes to a local .amr
 * file. It records the url and path pair in the AudioHelper database and hands an AudioResource to
 * the listener. Parsing runs under a static lock, so responses from all instances are saved one at
 * a time. An OutOfMemoryError while saving becomes a ParseError.
 */
package com.evnovio.fdoctor.sound;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evnovio.fdoctor.data.database.AudioHelper;
import com.evnovio.fdoctor.util.image.ImageUtil;

import java.io.FileOutputStream;

public class AudioRequest extends Request<AudioResource> {


	private final Response.Listener<AudioResource> mListener;
	private static final Object sDecodeLock = new Object();
	private Context m_Context = null;
	private String m_Path = null;
	private String m_Url = null;
	
	public AudioRequest(Context ctx, String url, Response.Listener<AudioResource> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		m_Url = url;
		m_Context = ctx;
		mListener = listener;
	}

	@Override
	public String getUrl() {
		return m_Url;
	}

	@Override
	public Priority getPriority() {
		return Priority.LOW;
	}

	@Override
	protected Response<AudioResource> parseNetworkResponse(NetworkResponse response) {
		// The lock is static, so it is shared by every AudioRequest and not just this one.
		synchronized (sDecodeLock) {
			try {
				return doParse(response);
			} catch (OutOfMemoryError e) {
				// The error is logged and returned as a ParseError, so the error listener is
				// called and the process keeps running.
				VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length ,getUrl());
				return Response.error(new ParseError(e));
			}
		}
	}

	private Response<AudioResource> saveToPath(byte[] data, NetworkResponse response) {
		Log.d("Moon", "save to path ----" + m_Path );
		// Named by the second and by the url, so voices fetched in the same second keep their own
		// files.
		m_Path = ImageUtil.getAudioPath(m_Context).replace(".amr", "_" + m_Url.hashCode() + ".amr");
		try { 
			FileOutputStream fOut = new FileOutputStream(m_Path); 
			fOut.write(data); 
			fOut.close(); 
			AudioHelper aHelper = AudioHelper.newInstance(m_Context);
			aHelper.insert(m_Url, m_Path);
			aHelper.close();
		} catch (Exception e) { 
			// A failed file write or database insert is reported as a plain VolleyError, so the
			// success listener is not called.
			return Response.error(new VolleyError());
		}
		
		
		// Cache metadata is taken from the response headers, so Volley's cache can reuse this
		// result.
		return Response.success(new AudioResource(m_Url, m_Path), HttpHeaderParser.parseCacheHeaders(response));
	}
	
	private Response<AudioResource> doParse(NetworkResponse response) {
		return saveToPath(response.data, response);
	}


	@Override
	protected void deliverResponse(AudioResource response) {
		mListener.onResponse(response);
	}

}
