/*
 * Polls the server for the current user's requests. For each one it merges the server copy with
 * the local ShoutInfoDB row, fetches the request's responses, updates the stored counts and posts
 * a notification while unseen responses remain. The nm field is filled in onHandleIntent before
 * any call to the instance sendNoti, which depends on it. A GongliException from any server call
 * stops the rest of the batch.
 */
package com.dormeno.client;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dormeno.client.app.MainActivity;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.db.ShoutInfoDB;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.types.Group;
import com.dormeno.client.types.ServiceResponseInfo;
import com.dormeno.client.types.ShoutInfo;
import com.dormeno.client.utils.DateUtils;

import java.util.Date;
import java.util.List;

public class RespondService extends IntentService {
	
	private NotificationManager nm;

	public RespondService() {
		super("RespondService");
		Log.e("RespondService", "create");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e("RespondService", "onHandleIntent");
		try {
			List<ShoutInfo> shoutInfos = Gongli7HttpApiV1.queryRequest(PersonalPreference.getInstance(this).getUserId(), "", this);
			if (shoutInfos == null || shoutInfos.size() == 0) {
				return;
			}
			ShoutInfoDB db = new ShoutInfoDB(this);		
			
			nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			for (ShoutInfo shoutInfo : shoutInfos) {
				String requestId = shoutInfo.requestId;
				Log.e("RespondService", "requestId:" + requestId);

				// A request seen for the first time is inserted and read back only to learn its
				// local id; a known one takes its id and both counts from the row so the server
				// copy does not reset them.
				ShoutInfo dbShoutInfo = db.getShoutInfoByRequestId(requestId);
				if (dbShoutInfo == null) {
					db.insertShoutInfo(shoutInfo);
					dbShoutInfo = db.getShoutInfoByRequestId(shoutInfo.requestId);
					if (dbShoutInfo != null) {
						shoutInfo.id = dbShoutInfo.id;
					}
				} else {
					shoutInfo.id = dbShoutInfo.id;
					shoutInfo.responseCount = dbShoutInfo.responseCount;
					shoutInfo.newResponseCount = dbShoutInfo.newResponseCount;
				}
				Group<ServiceResponseInfo> workers = Gongli7HttpApiV1.queryResponse(requestId, this);
				if (workers != null && workers.size() > 0) {
					// Only growth counts as new. With stored responseCount 3, newResponseCount 1
					// and 5 workers, 2 are added, so newResponseCount becomes 3 and responseCount
					// 5; with 2 workers the difference is clamped to 0 and newResponseCount stays
					// 1.
					int newResponseCount = workers.size() - shoutInfo.responseCount;
					if (newResponseCount <= 0) {
						newResponseCount = 0;
					}
					shoutInfo.newResponseCount += newResponseCount;
					shoutInfo.responseCount = workers.size();
					shoutInfo.workerInfos = workers;
					// The check uses the accumulated count, so a request that still has unseen
					// responses is notified again on each run even when none arrived.
					if (shoutInfo.newResponseCount > 0) {
						db.updateShoutInfoNewResponseCount(shoutInfo.responseCount, shoutInfo.newResponseCount, requestId);
						String notiTitle = DateUtils.dateFormat2(new Date(shoutInfo.serviceTime)) + " " + shoutInfo.serviceName + " 有" + shoutInfo.newResponseCount + "条新响应";
						sendNoti(notiTitle, shoutInfo.id, shoutInfo.requestId);
					}
				}
			}
		} catch (GongliException e) {
			e.printStackTrace();
		}
	}
	
	public void sendNoti(String title, int id, String requestId) {
		sendNoti(this, nm, title, id, requestId);
	}

	/**
	 * Also posts MainActivity's notifications, so that both look and open alike.
	 */
	public static void sendNoti(Context context, NotificationManager nm, String title, int id, String requestId) {
		Log.e("RespondService", "sendNoti:" + title);
		Notification noti = new Notification(R.drawable.app_icon, title, System.currentTimeMillis());  
	    String appName = context.getString(R.string.app_name);
	    noti.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
	    Intent intent = new Intent(context, MainActivity.class);
	    intent.putExtra("requestId", requestId);
	    intent.putExtra("noti", "noti");
	    // The local id is both the PendingIntent request code and the notification id, so each
	    // request keeps one notification that a later one replaces, and FLAG_UPDATE_CURRENT swaps
	    // in the new extras.
	    PendingIntent pIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    noti.setLatestEventInfo(context, appName, title, pIntent);  

	    nm.notify(id, noti);  
	}

}
