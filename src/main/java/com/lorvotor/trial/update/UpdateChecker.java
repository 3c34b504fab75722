/*
 * Checks a remote endpoint for a newer build and leads the user to download or install it.
 * checkUpdate shows a loading indicator, then fetches and parses an XML reply on a worker thread
 * in requestUpdateInfo. Each UI step returns through post, which runs on the looper of the thread
 * that built this Handler. A reply with a file URL reaches showUpdateDialog, which builds a
 * DownloadData record and looks up its state in the download database. Depending on that state, it
 * either hands the record straight to DownloadManager or shows a dialog offering install or
 * download.
 */
package com.lorvotor.trial.update;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.download.DownloadData;
import com.lorvotor.trial.download.DownloadDatabase;
import com.lorvotor.trial.download.DownloadFactory;
import com.lorvotor.trial.download.DownloadManager;
import com.lorvotor.trial.download.NewDownloadPanel;
import com.lorvotor.trial.util.cache.StoragePaths;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.FileUtil;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.XmlUtil;

import java.io.File;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateChecker extends Handler {

	private Activity activity;

	private boolean silent;

	/**
	 * Static, and set to true whenever the dialog branch is reached, even when show2 was skipped;
	 * nothing here resets it.
	 */
	public static boolean dialogShown = false;

	private boolean showHint;

	private boolean showMessage;

	public static UpdateChecker create(Activity activity, boolean showMessage, boolean showHint) {
		// Returns null for a null activity, so callers must check the result.
		return activity != null ? new UpdateChecker(activity, showMessage, showHint) : null;
	}

	private UpdateChecker(Activity activity, boolean showMessage, boolean showHint) {
		this.activity = activity;
		this.showHint = showHint;
		this.showMessage = showMessage;
	}

	private void toastIf(String msg, boolean pred) {
		// When pred is false, an empty string is passed instead of msg.
		ToastUtils.showLongText(pred ? msg : "");
	}

	/**
	 * Runs on the handler's thread. Nothing is shown when enable is false or the activity is not a
	 * BaseActivity.
	 */
	private void startProgress(final boolean enable) {
		post(new Runnable() {

			@Override
			public void run() {
				if (activity != null && activity instanceof BaseActivity) {
					if (enable) {
						((BaseActivity) activity).showLoading(1);
					}
				}
			}
		});
	}

	private void stopProgress(final boolean enable) {
		post(new Runnable() {

			@Override
			public void run() {
				if (activity != null && activity instanceof BaseActivity) {
					if (enable) {
						((BaseActivity) activity).hideLoading();
					}
				}
			}
		});
	}

	private void postUpdateDialog(final UpdateInfo info, final boolean silent) {
		post(new Runnable() {

			@Override
			public void run() {
				if (info != null) {
					showUpdateDialog(info);
				}
			}
		});
	}

	public void showUpdateDialog(UpdateInfo info) {
		// The storage check comes before everything else, including the null check on info.
		if (!StoragePaths.isExternalMounted()) {
			toastIf(ApplicationInit.context.getString(R.string.common_cardIsNotExist), showMessage);
			return;
		}

		if (info == null) {
			return;
		}

		String path = info.getFileUrl();
		String detailContent = info.getContent();

		if (!TextUtils.isEmpty(path)) {
			final DownloadData data = new DownloadData();
			data.setFileName(FileUtil.substringAfter(path, "/"));
			// The file URL doubles as the checksum.
			data.setChecksum(path);
			data.setStatus(1);
			// Status is set to 1 just above, so the install-now action label is always applied.
			if (data.getStatus() == 1) {
				data.setAction(ApplicationInit.context.getString(R.string.label_install_immediately));
			}
			data.setRetryCount(1);

			// Opens or creates the named database in private mode and makes sure the download
			// table exists before the state query below uses it.
			SQLiteDatabase db = ApplicationInit.context.openOrCreateDatabase("KUQI", 0, null);
			DownloadDatabase.createTable(ApplicationInit.context, db);

			String apkFileName = data.getFilePath();

			if (!TextUtils.isEmpty(path)) {
				String ext = DownloadManager.getFileExtension(path, data.getStatus());
				if (!TextUtils.isEmpty(ext)) {
					// An extension is added only when the last path segment has no dot. For
					// example, in /d.v/app the dot at index 2 comes before the separator at index
					// 4, so ext is appended.
					int pointIndex = apkFileName.lastIndexOf('.');
					int sep = apkFileName.lastIndexOf(File.separator);

					if (pointIndex < 0 || pointIndex < sep) {
						apkFileName += ext;
					}
				}
			}

			// The title joins a fixed prefix, the file name and the server version; it is one of
			// the values the state lookup matches on.
			data.setTitle("1_" + data.getFileName() + info.getVersion());
			final String _apkFileName = apkFileName;

			final int state = DownloadDatabase.queryStateByIdOrPath(ApplicationInit.context, data.getStatus(), data.getTitle(), data.getApkPath());
			// 0、1、3 时直接交给下载管理
			if (state == 0 || state == 1 || state == 3) {

				// States 0, 1 and 3 skip the dialog and start the download at once.
				DownloadManager.startDownload(activity, data);

				toastIf(ApplicationInit.context.getString(R.string.magazine_download_label), showMessage);
			} else {

				if (activity != null) {

					CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);

					View updateDialog = View.inflate(activity, R.layout.layout_update, null);
					TextView detailView = (TextView) updateDialog.findViewById(R.id.detail);
					detailView.setScrollContainer(true);
					// Empty server text falls back to the stock upgrade hint; the text is rendered
					// as HTML.
					if (TextUtils.isEmpty(detailContent)) {
						detailContent = ApplicationInit.context.getString(R.string.upgrade_hint);
					}
					detailView.setText(Html.fromHtml(detailContent));
					View checkHint = updateDialog.findViewById(R.id.check_hint);

					// The checkbox starts from the stored no-hint preference and writes it back on
					// every toggle.
					checkHint.setSelected(UpdatePrefs.isNoHint());
					checkHint.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							boolean selected = !v.isSelected();
							v.setSelected(selected);
							UpdatePrefs.setNoHint(selected);
						}
					});
					// Hiding the checkbox does not clear the stored preference, which still
					// applies in silent mode.
					checkHint.setVisibility(showHint ? View.VISIBLE : View.GONE);
					builder.setCustomView2(updateDialog);

					builder.setPositiveButton("立即更新",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (dialog != null) {
										dialog.dismiss();
									}
									// State 2 installs from a path built from the apk's directory,
									// the new-version label and .apk. Any other state relabels the
									// data and opens the download panel instead.
									if (state == 2) {
										AppUtils.installApk(activity, buildApkFileName(stripFileName(_apkFileName)));
									} else {
										data.setFileName(activity.getString(R.string.new_version));
										startDownloadPanel(data);
									}


								}
							});
					builder.setNegativeButton("稍后",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 直接关闭
									if (dialog != null) {
										dialog.dismiss();
									}
								}
							});
					// Reads the silent field from the most recent checkUpdate. Silent checks stay
					// quiet once no-hint is chosen, while explicit checks show whenever the
					// activity is still alive.
					if (silent) {
						if (activity != null && !activity.isFinishing()) {
							if (!UpdatePrefs.isNoHint()) {
								builder.show2();
							}
						}
					} else {
						if (activity != null && !activity.isFinishing()) {

							builder.show2();

						}
					}
					dialogShown = true;
				}
			}
		}
	}

	private void startDownloadPanel(DownloadData data) {
		if(activity != null) {
			Intent intent = new Intent(activity, NewDownloadPanel.class);
			// The cast requires DownloadData to be Parcelable.
			intent.putExtra("download_data", (Parcelable) data);
			activity.startActivity(intent);
		}
	}

	public void checkUpdate(final boolean silent) {
		// Stored for showUpdateDialog, which runs later on the handler's thread.
		this.silent = silent;
		startProgress(showMessage);
		new Thread() {

			@Override
			public void run() {
				super.run();
				UpdateInfo info = requestUpdateInfo();
				// Only a reply with code 0 is STATE_OK. An empty file URL then means the build is
				// current, and server content replaces the default message.
				if (info != null && info.getStatus() == UpdateInfo.STATE_OK) {
					if (!TextUtils.isEmpty(info.getFileUrl())) {
						stopProgress(showMessage);
						postUpdateDialog(info, silent);
					} else {
						stopProgress(showMessage);
						String msg = ApplicationInit.context.getString(R.string.softUpdate_label_alreadyLast, ApplicationInit.versionName);
						if (!TextUtils.isEmpty(info.getContent())) {
							msg = info.getContent();
						}
						toastIf(msg, showMessage);
					}
				} else {
					stopProgress(showMessage);
					// requestUpdateInfo always returns an object, so server content can replace
					// the failure message here too.
					String msg = ApplicationInit.context.getString(R.string.softUpdate_label_UpdateFail);
					if (!TextUtils.isEmpty(info.getContent())) {
						msg = info.getContent();
					}
					toastIf(msg, showMessage);
				}
			}
		}.start();

	}

	private UpdateInfo requestUpdateInfo() {

		// Starts as PENDING and becomes OK only after a reply with code 0 is fully read.
		UpdateInfo info = new UpdateInfo();
		info.setStatus(UpdateInfo.STATE_PENDING);

		if (activity != null) {

			String url = buildCheckUrl(activity);

			// 网络请求
			Document doc = DownloadManager.createDownloader(DownloadFactory.HttpType.get).downloadDocument(url, -1);

			// A null document or root leaves info pending, which checkUpdate reports as a failure.
			if (doc != null) {
				Element root = doc.getDocumentElement();
				if (root != null) {
					String code = XmlUtil.getTextByPath(root, "status/code");
					if (!TextUtils.isEmpty(code) && code.equals("0")) {
						try {
							info.setFileUrl(XmlUtil.getTextByPath(root, "data/returndata/filelist/file"));
							info.setContent(XmlUtil.getTextByPath(root, "data/returndata/content"));
							info.setVersion(XmlUtil.getTextByPath(root, "data/returndata/version"));
							// Status is set last, so an exception while reading leaves it PENDING
							// even when some fields were already filled.
							info.setStatus(UpdateInfo.STATE_OK);
						} catch (Exception e) {
							Logger.error(e);
						}
					}
				}
			}
		}
		return info;

	}

	public static String buildCheckUrl(Context context) {
		// The query carries a fixed mt, the running version name, the package name and the
		// URL-encoded channel.
		StringBuffer sb = new StringBuffer("http://update.example/Api.ashx?");
		String mt = "4";
		sb.append("mt=" + mt);
		sb.append("&version=").append(ApplicationInit.versionName);
		sb.append("&packageid=").append(context.getPackageName());
		sb.append("&channelid=").append(URLEncoder.encode(ApplicationInit.channel));
		return sb.toString();
	}

	public void release() {

	}

	/**
	 * Keeps everything up to and including the last slash, so /a/b/x.apk becomes /a/b/. A path
	 * without a slash gives index 0 and comes back unchanged.
	 */
	private String stripFileName(String path) {
		if (!TextUtils.isEmpty(path)) {
			int index = path.lastIndexOf('/') + 1;
			if (index > 0) {
				path = path.substring(0, index);
			}
		}
		return path;
	}

	/**
	 * Returns null for an empty directory; otherwise returns the directory, the new-version label
	 * and .apk joined together.
	 */
	private String buildApkFileName(String apkFileName) {
		if (TextUtils.isEmpty(apkFileName)) {
			return null;
		}
		return apkFileName + activity.getString(R.string.new_version) + ".apk";
	}
}
