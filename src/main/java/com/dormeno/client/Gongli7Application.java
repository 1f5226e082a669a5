/*
 * Holds process-wide state for the app. The constructor stores the instance in a static field so
 * any code can reach it through getInstance. Getters lazily create and cache system services, an
 * APNManager and a query string of device parameters. The category list and the two loading flags
 * are plain fields that other classes set and read, with no locking.
 */
package com.dormeno.client;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.dormeno.client.apn.APNManager;
import com.dormeno.client.types.Category;
import com.dormeno.client.utils.CommUtil;

import java.util.List;

public class Gongli7Application extends Application {
	/**
	 * Set in the constructor, so it is null until Android creates the Application object.
	 */
	private static Gongli7Application app;

	private ConnectivityManager connectivityManager;
	private TelephonyManager telephonyManager;
	private APNManager apnManager;
	
	private List<Category> categories;
	
	private String netParam;
	
	public boolean isNeedLoadResponse() {
		return needLoadResponse;
	}

	public void setNeedLoadResponse(boolean needLoadResponse) {
		this.needLoadResponse = needLoadResponse;
	}

	public boolean isNeedLoadOrder() {
		return needLoadOrder;
	}

	public void setNeedLoadOrder(boolean needLoadOrder) {
		this.needLoadOrder = needLoadOrder;
	}
	
	private boolean needLoadResponse;
	private boolean needLoadOrder;
	
	public Gongli7Application() {
		needLoadResponse = false;
		needLoadOrder = false;
		app = this;
	}

	public static Gongli7Application getInstance() {
		return app;
	}
	
	public ConnectivityManager getConnectivityManager() {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return connectivityManager;
	}
	
	public String getNetParam() {
		// Built on the first call and cached, so later changes to the device values or channel
		// metadata are not picked up until the process restarts.
		if (netParam == null) {
			String IEMI = CommUtil.getIEMI();
			String IMSI = CommUtil.getIMSI();
			String CHANNEL = CommUtil.getMetaData("UMENG_CHANNEL");
			netParam = "v=100" + "&IEMI=" + IEMI + "&IMSI=" + IMSI + "&CHANNEL=" + CHANNEL + "&deviceId=" + IEMI + "&timestmap=&sign=";
		}
		return netParam;
	}
	
	public TelephonyManager getTelephonyManager() {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager;
	}
	
	public APNManager getAPNManager() {
		if (apnManager == null) {
			apnManager = new APNManager(this);
		}
		return apnManager;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

}
