/*
 * Keeps process-wide state reachable through the static instance set in onCreate: the login info
 * set by callers, the Volley queue from HttpManager, and the device contacts loaded once at start
 * by a ContactTask. Location fixes from the one BDLocationListener, and the finished contacts
 * load, are both passed on to the listeners added through the add and regist methods. A contacts
 * listener registered after the load has finished is never called back, so it should also read
 * getContacts.
 */
package com.evnovio.fdoctor;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.task.ContactBean;
import com.evnovio.fdoctor.task.ContactTask;
import com.evnovio.fdoctor.util.DeviceInfo;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the process-wide state: the login, the request queue, the device contacts and the location
 * client whose fixes are handed to every registered listener.
 */
public class MainApplication extends Application {
	/**
	 * Null until onCreate runs, so getInstance returns null before that.
	 */
	private static MainApplication instance;

	private LoginRet loginInfo;
	/**
	 * Empty until the ContactTask finishes. The list is then replaced by the task's result.
	 */
	private ArrayList<ContactBean> contacts = new ArrayList<ContactBean>();
	private final List<OnContactsChangedListener> contactsListeners = new ArrayList<OnContactsChangedListener>();
	private final List<LocationListener> locationListeners = new ArrayList<LocationListener>();

	public LocationClient mLocationClient;

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DeviceInfo.init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Loops over a copy, so a listener can remove itself during the callback without a
				// ConcurrentModificationException.
				for (LocationListener l : new ArrayList<LocationListener>(locationListeners)) {
					l.onReceiveLocation(location);
				}
			}
		});

		new ContactTask() {
			@Override
			protected void onPostExecute(ArrayList<ContactBean> result) {
				// Swaps in the result list itself, so getContacts returns the task's list from
				// here on.
				contacts = result;
				// Loops over a copy for the same reason as the location loop.
				for (OnContactsChangedListener l : new ArrayList<OnContactsChangedListener>(contactsListeners)) {
					l.onContactsChanged(contacts);
				}
			}
		}.execute();
	}

	public LoginRet getLoginInfo() {
		return loginInfo;
	}

	public void setLoginInfo(LoginRet loginInfo) {
		this.loginInfo = loginInfo;
	}

	public RequestQueue getRequestQueue() {
		// Asks HttpManager on each call; this class holds no queue of its own.
		return HttpManager.getInstance(this).getQueue();
	}

	public ArrayList<ContactBean> getContacts() {
		return contacts;
	}

	public void registContactsChangedListener(OnContactsChangedListener listener) {
		contactsListeners.add(listener);
	}

	public void unregistContactsChangedListener(OnContactsChangedListener listener) {
		contactsListeners.remove(listener);
	}

	public void addLocationListener(LocationListener listener) {
		locationListeners.add(listener);
	}

	public void removeLocationListener(LocationListener listener) {
		locationListeners.remove(listener);
	}

	public interface OnContactsChangedListener {
		void onContactsChanged(ArrayList<ContactBean> contacts);
	}

	public interface LocationListener {
		void onReceiveLocation(BDLocation location);
	}
}
