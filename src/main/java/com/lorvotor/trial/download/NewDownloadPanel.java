/*
 * Shows a dialog-style activity with a progress bar for one download passed in the intent. On
 * resume it binds to DownloadManagerService. Once connected, it registers its callback and hands
 * its DownloadData to registerCallback, which adds or restarts the task. Progress callbacks for
 * this task update the bar and percentage, while completion, removal, resume or error closes the
 * panel. One button removes the task through the service, and the other closes the panel while the
 * task stays with the service.
 */
package com.lorvotor.trial.download;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ServiceHelper;

/**
 * Dialog cover partial activity,show download progress bar.
 */

public class NewDownloadPanel extends BaseActivity {
	private TextView percentText;
	private ProgressBar progressBar;
	private boolean bound;
	private DownloadData downloadData = null;
	private IDownloadService downloadService = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_common_progress);

		// Set the width of the dialog style activity
		Display dis = getWindowManager().getDefaultDisplay();
		final WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// Dialog width is 85% of the display width; on a 1080 px wide display it becomes 918 px.
		params.width = (int) (dis.getWidth() * 0.85f);
		getWindow().setAttributes(params);

		downloadData = getIntent()
				.getParcelableExtra(DownloadManagerService.KEY_DOWNLOAD_DATA);
		// Flag 1 is set before the data reaches the service, which saves it in insertRecord when
		// the task is new.
		downloadData.setExtraFlags(1);
		TextView title = (TextView) findViewById(R.id.alertTitle);
		title.setText(R.string.loading_text);

		progressBar = (ProgressBar) findViewById(R.id.pgb_common);// Get the progressBar
		progressBar.setVisibility(View.VISIBLE);
		percentText = (TextView) findViewById(R.id.tv_common_notice);
		percentText.setText(R.string.percent_zero);

		TextView cancleButton = (TextView) findViewById(R.id.btn_cancle);
		cancleButton.setText(R.string.label_cancel_download);
		cancleButton.setOnClickListener(buttonListener);

		TextView okButton = (TextView) findViewById(R.id.btn_ok);
		okButton.setText(R.string.label_download_background);
		okButton.setOnClickListener(buttonListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.checkPhoneCallState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.unbindDownloadService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void overrideEnterAnimation() {
		overridePendingTransition(0, 0);
	}

	@Override
	protected void overrideExitAnimation() {
		overridePendingTransition(0, 0);
	}

	// Binds the download service once
	private void checkPhoneCallState() {
		// bound prevents a second bind on every resume; only unbindDownloadService in onPause
		// resets it.
		if(!bound){
			ServiceHelper.getInstance().bindService(getApplicationContext(), DownloadManagerService.class, null,
				this.serviceConnection, Context.BIND_AUTO_CREATE, true);
			bound = true;
		}
	}

	private void unbindDownloadService() {
		if(bound){
			// The service is told to stop on unbind only when the database reports no pending
			// downloads.
			boolean needStop = !DownloadDatabase.hasPendingDownloads();
			ServiceHelper.getInstance().unbindService(this.getApplication(), DownloadManagerService.class, serviceConnection, needStop);
			bound = false;
		}
		
	}

	private View.OnClickListener buttonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_cancle:
				try {
					// Despite its name, resumeDownload on the service deletes the task and its
					// temp file. That is the cancel action here. Before the service connects, the
					// panel closes instead, so the download is not started.
					if (downloadService != null) {
						downloadService.resumeDownload(downloadData.getStatus(),
								downloadData.getTitle());
					} else {
						finish();
					}
				} catch (RemoteException e) {
					Logger.error(e);
				}
				break;
			case R.id.btn_ok:
				// The panel only passes the data to DownloadDatabase.restartDownload and closes;
				// onPause then unbinds.
				DownloadDatabase.restartDownload(downloadData);
				finish();
				break;

			default:
				break;
			}
		}
	};

	private ServiceConnection serviceConnection = new DownloadServiceConnection() {

		@Override
		public void onServiceReady() {
			// registerListener comes first, so the panel already receives callbacks when
			// registerCallback starts the task.
			try {
				downloadService = getService();
				downloadService.registerListener(downloadCallback);
				downloadService.registerCallback(downloadData);
			} catch (RemoteException e) {
				Logger.error(e);
			}
		}
	};
	private DownloadClient.DownloadClientStub downloadCallback = new DownloadClient.DownloadClientStub() {

		@Override
		public void setRange(int state, String title, long offset, long length)
				throws RemoteException {

		}

		@Override
		public void pause(int state, String title) throws RemoteException {
			// Closes only when both getStatus and getTitle match this panel's task; the service
			// calls pause when a task completes or is removed.
			if (downloadData != null && downloadData.getTitle() != null) {
				if (downloadData.getStatus() == state
						&& downloadData.getTitle().equals(title)) {
					finish();
				}
			}

		}

		@Override
		public void cancelAll() throws RemoteException {

		}

		@Override
		public void remove(int state, String title) throws RemoteException {

		}

		@Override
		public void cancel(int state, String title) throws RemoteException {

		}

		@Override
		public void setOffset(int state, String title, long offset)
				throws RemoteException {

		}

		@Override
		public void resume(int state, String title) throws RemoteException {
			// Closes the panel for any task, without matching the state or id.
			finish();
		}

		@Override
		public void setPriority(int state, String title, int priority)
				throws RemoteException {
			if (downloadData != null && downloadData.getTitle() != null) {
				if (downloadData.getStatus() == state
						&& downloadData.getTitle().equals(title)) {
					// priority is in tenths of a percent, capped at 1000 by the service: 456 gives
					// 45.6, the bar is set to 45 and the text shows 45.6%.
					float temp = priority / 10.0f;
					progressBar.setProgress((int) temp);
					percentText.setText(temp + "%");
				}
			}

		}

		@Override
		public void retry(int state, String title) throws RemoteException {
			// Failures are handled like resume and close the panel.
			resume(state, title);
		}

	};
}
