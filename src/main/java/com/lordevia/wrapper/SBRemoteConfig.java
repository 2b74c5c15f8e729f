/*
 * Holds the per-app remote settings and loads them from the Firebase Realtime Database under
 * sb_remote_config/<apiKey>. The caller gives init a callback, and init passes that callback a
 * separate instance built from the stored node. That instance's getters then supply values such as
 * the appId used by the geofence lookup.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.lordevia.api.receiver.SBAPIReceiverService;

public class SBRemoteConfig 
{
	/**
	 * Defaults that apply to instances built with the listener constructors; init reports a
	 * deserialized instance and does not change these fields.
	 */
	String companyId = "";
	String appId = "";
	int notificationInterval = 5000;
	boolean isGeofencing = false;
	boolean isNotifyMessageReceived = false;
	boolean isValidateConstraint = false;

	public interface ConfigListener
	{
		public void onConfigLoaded(SBRemoteConfig remoteConfig);
	}

	ConfigListener configListener;

	public SBRemoteConfig(String companyId, String appId, int notificationInterval, boolean isGeofencing, boolean isNotifyMessageReceived, boolean isValidateConstraint) {
		this.companyId = companyId;
		this.appId = appId;
		this.notificationInterval = notificationInterval;
		this.isGeofencing = isGeofencing;
		this.isNotifyMessageReceived = isNotifyMessageReceived;
		this.isValidateConstraint = isValidateConstraint;
	}

	/**
	 * Constructor with no arguments and no listener; configListener stays null.
	 */
	private SBRemoteConfig()
	{
		
	}
	
	/**
	 * Use this constructor before init, because init calls back through configListener.
	 */
	public SBRemoteConfig(ConfigListener configListener)
	{
		this.configListener = configListener;
	}
	
	/**
	 * Makes one asynchronous read keyed by the API key from SBConfig. If the read is cancelled,
	 * onCancelled does nothing and the listener is never called.
	 */
	public void init(Context context)
	{
		DatabaseReference reference = SBAPIReceiverService.firebaseDatabase.getReference("sb_remote_config");
		SBConfig sbConfig = new SBConfig(context);
		reference.child(sbConfig.getApiKey()).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				// Firebase gives null when the node does not exist, so the listener can get a null
				// config.
				SBRemoteConfig config = dataSnapshot.getValue(SBRemoteConfig.class);
				configListener.onConfigLoaded(config);

			}

			@Override
			public void onCancelled(@NonNull DatabaseError error) {

			}
		});
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getNotificationInterval() {
		return notificationInterval;
	}

	public void setNotificationInterval(int notificationInterval) {
		this.notificationInterval = notificationInterval;
	}

	public boolean isGeofencing() {
		return isGeofencing;
	}

	public void setGeofencing(boolean geofencing) {
		isGeofencing = geofencing;
	}

	public boolean isNotifyMessageReceived() {
		return isNotifyMessageReceived;
	}

	public void setNotifyMessageReceived(boolean notifyMessageReceived) {
		isNotifyMessageReceived = notifyMessageReceived;
	}

	public boolean isValidateConstraint() {
		return isValidateConstraint;
	}

	public void setValidateConstraint(boolean validateConstraint) {
		isValidateConstraint = validateConstraint;
	}
}
