/*
 * Converts the bound binder into an IDownloadService with asInterface, stores it, then calls
 * onServiceReady, an empty hook that subclasses override to use getService; on disconnect it only
 * logs and keeps the old reference.
 */
package com.lorvotor.trial.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solmevo.trial.util.Logger;

public class DownloadServiceConnection implements ServiceConnection {

	private IDownloadService service;
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Logger.info();
		service = IDownloadService.DownloadServiceStub.asInterface(binder);
		onServiceReady();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.info();
	}
	
	public final IDownloadService getService() {
		return service;
	}
	
	public void onServiceReady() {}
}
