/*
 * Shows one ongoing progress notification per download and, on binding, hands unfinished downloads
 * back to the download service. showNotification builds a notification once per key (the hash code
 * of the download's title), posts it and caches it in a map. updateProgress and cancelNotification
 * look up that entry by the hash code of the string they receive, so callers must pass the title
 * string. The notification manager is fetched only in showNotification, so updates and cancels
 * made before any notification is shown are ignored.
 */
package com.lorvotor.trial.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.R;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadNotifier {

	private HashMap<Integer, Notification> notifications;
	private NotificationManager notificationManager;
	private IDownloadService service;
	private ArrayList<DownloadData> downloads;

	/**
	 * The shared instance is built the first time getInstance touches this holder class, and JVM
	 * class initialisation makes that creation thread-safe.
	 */
	private static class InstanceHolder {
		private static final DownloadNotifier INSTANCE = new DownloadNotifier();
	}

	public DownloadNotifier() {
		notifications = new HashMap<Integer, Notification>();
		downloads = new ArrayList<DownloadData>();
	}

	public static DownloadNotifier getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void showNotification(DownloadData data) {
		// Skips downloads with no title, since the title's hash code is the notification id, and
		// any download whose extra flags are non-zero.
		if (data == null || TextUtils.isEmpty(data.getTitle()) || data.getExtraFlags() != 0) {
			return;
		}
		// A second call for the same title does nothing, so the cached notification keeps its
		// first file name and intent.
		if (!notifications.containsKey(data.getTitle().hashCode())) {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) ApplicationInit.context.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			Notification notification = new Notification();
			RemoteViews views = new RemoteViews(ApplicationInit.context.getPackageName(),
					R.layout.app_dowmload_notification_layout);
			notification.icon = R.drawable.icon;
			notification.tickerText = data.getFileName();
			// The user cannot swipe this away; it stays until cancelNotification removes it.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			views.setTextViewText(R.id.title, data.getFileName());
			views.setImageViewResource(R.id.image, R.drawable.icon);
			views.setProgressBar(R.id.progressBar, 100, 0, false);
			views.setTextViewText(R.id.precent, "0%");
			notification.contentView = views;
			notification.contentIntent = createContentIntent(data.getStatus(), data.getTitle(), data.getApkPath());
			notificationManager.notify(data.getTitle().hashCode(), notification);
			notifications.put(data.getTitle().hashCode(), notification);
		}
	}

	public void cancelNotification(String idString) {
		if (notificationManager != null && !TextUtils.isEmpty(idString)) {
			notificationManager.cancel(idString.hashCode());
			notifications.remove(idString.hashCode());
		}
	}

	public void updateProgress(String idString, int precent) {
		if (notificationManager == null || TextUtils.isEmpty(idString)) {
			return;
		}

		// Only values divisible by 10 redraw, and they are then divided by 10: 500 shows 50%, 1000
		// fills the bar at 100, and 25 or 505 are skipped.
		if (precent % 10 == 0) {
			Notification notification = notifications.get(idString.hashCode());
			if (notification != null) {
				RemoteViews views = notification.contentView;
				if (views != null) {
					precent = precent / 10;
					views.setProgressBar(R.id.progressBar, 100, precent, false);
					views.setTextViewText(R.id.precent, (precent) + "%");
					notification.contentView = views;
					notificationManager.notify(idString.hashCode(), notification);
				}

			}
		}
	}

	/**
	 * The id string's hash code is the request code, so each download gets its own PendingIntent;
	 * FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
	 */
	private PendingIntent createContentIntent(int type, String idstr, String path) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(ApplicationInit.context.getPackageName(),
				DownloadAppDialogActivity.class.getName()));
		intent.putExtra("type", type);
		intent.putExtra("idstr", idstr);
		intent.putExtra("path", path);
		return PendingIntent.getActivity(ApplicationInit.context, idstr.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void bindDownloadService() {
		// Reloaded on every call, so a later call resubmits whatever is still unfinished at that
		// moment.
		downloads = DownloadDatabase.listUnfinished(ApplicationInit.context);
		if (service == null) {
			DownloadServiceConnection conn = new DownloadServiceConnection() {
				@Override
				public void onServiceReady() {
					// The service reference is set only here, after binding succeeds;
					// syncDownloads skips every entry while it is null.
					service = getService();
					syncDownloads();
				}
			};
			ServiceHelper.getInstance().bindService(ApplicationInit.context.getApplicationContext(),
					DownloadManagerService.class, null, conn, 1, true);
		} else {
			syncDownloads();
		}
	}

	private void syncDownloads() {
		if (downloads == null || downloads.size() <= 0) {
			return;
		}
		for (int i = 0; i < downloads.size(); ++i) {
			DownloadData data = downloads.get(i);
			if (service == null || data == null) {
				continue;
			}
			// A failure for one download is logged and the loop continues with the rest.
			try {
				service.startDownload(data.getStatus(), data.getTitle(), data.getFileName(), data.getChecksum());
			} catch (RemoteException e) {
				Logger.error(e);
			}
		}
	}
}
