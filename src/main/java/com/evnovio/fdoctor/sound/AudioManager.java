/*
 * Keeps a map from remote audio URLs to local file paths and plays those files on one shared
 * MediaPlayer. load fills the map from the database when a saved file still exists on disk, and
 * otherwise queues an AudioRequest that adds the entry when the download arrives. play does
 * nothing for a URL with no entry yet, so load must have finished first. m_PlayingUrl records what
 * is playing and is cleared on stop, release, completion or a failed start.
 */
package com.evnovio.fdoctor.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.data.database.AudioHelper;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.io.File;
import java.util.HashMap;

import org.apache.http.util.TextUtils;

public class AudioManager {

	public static final int FAILED = 1;
	public static final int SUCCESS = 2;
	public static final int LOADING = 3;

	public interface onPlayEndListener {
		public void onPlayEnd();
	}

	protected onPlayEndListener m_PlayEnd = null;

	/**
	 * Keyed by remote URL, with the local file path as the value.
	 */
	protected HashMap<String, String> m_Audios = null;

	protected Context m_Context = null;

	protected MediaPlayer m_Player = null;

	/**
	 * Null when nothing is playing; isPlaying compares against it.
	 */
	protected String m_PlayingUrl = null;

	public AudioManager(Context ctx, onPlayEndListener listener) {
		m_Context = ctx;
		m_Audios = new HashMap<String, String>();
		m_Player = new MediaPlayer();
		m_PlayEnd = listener;
	}

	public boolean isPlaying(String url) {
		// Called on the argument, so a null url throws NullPointerException.
		return url.equals(m_PlayingUrl);
	}

	public void stop() {
		m_Player.stop();
		m_PlayingUrl = null;
	}

	/**
	 * Frees the player's native resources when its screen is destroyed; nothing plays after this.
	 */
	public void release() {
		m_Player.release();
		m_PlayingUrl = null;
	}

	public void play(String url) {
		String path = m_Audios.get(url);
		Log.d("Moon", "start paly ----- " + path);
		if (!TextUtils.isEmpty(path)) {
			try {
				// reset returns the reused player to its idle state, so a new data source can be
				// set after an earlier playback or error.
				m_Player.reset();
				m_Player.setDataSource(path);
				m_Player.prepare();
				m_Player
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								m_PlayingUrl = null;
								m_PlayEnd.onPlayEnd();
							}
						});
				m_Player.start();
				m_PlayingUrl = url;
			} catch (Exception e) {
				Log.d("Moon", "play failed ----- " + e.getMessage());
				e.printStackTrace();
				m_PlayingUrl = null;
			}
		}
	}

	/**
	 * Note the argument order: the path comes first, but the entry is keyed by the url.
	 */
	public void add(String path, String url) {
		m_Audios.put(url, path);
	}

	public String checkIfExsit(String url, Context ctx) {
		AudioHelper aHelper = AudioHelper.newInstance(ctx);
		String path = aHelper.getAudioByUrl(url);
		aHelper.close();

		// A database row whose file has since been deleted counts as absent, so load downloads the
		// file again.
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			path = null;
		}

		return path;
	}

	public void load(String url) {
		Log.d("Moon", "start load ----" + url);
		String path = checkIfExsit(url, m_Context);
		if (!TextUtils.isEmpty(path)) {
			Log.d("Moon", "exsit----" + path);
			Log.d("Moon", "exsit----" + url);
			m_Audios.put(url, path);
		} else {
			Log.d("Moon", "start query ----" + url);
			AudioRequest audio = new AudioRequest(m_Context, url,
					new Response.Listener<AudioResource>() {

						@Override
						public void onResponse(AudioResource response) {
							// SRC is the request URL, so the entry matches what play later looks
							// up.
							m_Audios.put(response.SRC, response.PATH);
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

						}
					});
			HttpManager.getInstance(m_Context).add(audio);
		}
	}
}
