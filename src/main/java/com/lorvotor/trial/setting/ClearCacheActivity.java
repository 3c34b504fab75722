/*
 * Deletes files in the cache folders and shows the progress in a dialog-sized screen.
 * SettingActivity calls calculateCacheSize before it opens this screen. That call resets the
 * shared static counters and the cancel flag, then sums the folders from checkPhoneCallState, each
 * filtered by createCacheFilter. Confirming walks the same folders on a new thread through
 * FileUtil.deleteFiltered, and the sizes reported to cleanListener drive the progress bar. When
 * deletion ends, onFinish posts to finishHandler, which shows a success toast unless
 * FileUtil.cancelled was set, then closes the screen.
 */
package com.lorvotor.trial.setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.solmevo.trial.util.ToastUtils;
import com.lorvotor.trial.util.cache.StoragePaths;
import com.solmevo.trial.util.FileUtil;
import com.solmevo.trial.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;

/**
 * 清理缓存
 */
public class ClearCacheActivity extends BaseActivity {
	public static long totalSize = 0;
	/** 已清除的大小 */
	public static long clearedSize = 0;

	/**
	 * Confirm switches the layout to the progress view and starts the deletion thread. Cancel
	 * closes the screen. The progress cancel button only raises FileUtil.cancelled.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_ok:
				findViewById(R.id.pgb_common).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_check).setVisibility(View.GONE);
				findViewById(R.id.layout_cancel).setVisibility(View.VISIBLE);
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (cleanListener != null) {
							cleanListener.onStart();
						}
						
						LinkedList<String> folders = checkPhoneCallState();
						String folderPath;
						while (!folders.isEmpty()) {
							folderPath = folders.removeFirst();
							if (folderPath != null) {
								FileUtil.deleteFiltered(new File(folderPath),
										createCacheFilter(folderPath), cleanListener);
							}
						}
						
						if (cleanListener != null) {
							cleanListener.onFinish();
						}
					}
				}).start();
				break;
			case R.id.btn_cancle:
				finish();
				break;
			case R.id.btn_pg_cancel:
				FileUtil.cancelled = true;
				break;
			}
		}
	};

	private FileUtil.FileDeleteCallback cleanListener = new FileUtil.FileDeleteCallback() {
		@Override
		public void onStart() {
		}

		@Override
		public void onFinish() {
			// finishHandler was created on the main thread along with the activity, so onFinish
			// can be called from the deletion thread. The 500 ms delay leaves the last progress
			// value on screen before finish runs.
			finishHandler.sendEmptyMessageDelayed(0, 500);
		}

		@Override
		public void onFileDeleted(String path, long size) {
			clearedSize += size;
			// Multiplying before dividing keeps integer precision: 3000 of 12000 bytes gives
			// 300000 / 12000 = 25 rather than 0. The value is capped at 100, so 13000 cleared of
			// 12000 shows 100 instead of 108.
			final int pgbValue = (int) (clearedSize * 100 / totalSize);
			final int progress = pgbValue >= 100 ? 100 : pgbValue;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ProgressBar) findViewById(R.id.pgb_common)).setProgress(progress);
					((TextView) findViewById(R.id.tv_common_notice)).setText(Integer.toString(progress)
							+ "%");
				}
			});
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// FileUtil.cancelled is set by the progress cancel button and reset by
			// calculateCacheSize, so the toast appears only for a run not cancelled since the last
			// size calculation.
			if (!FileUtil.cancelled) {
				ToastUtils.showShortResource(R.string.clear_cache_success);
			}
			
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_common_progress);
		Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = (int) (display.getWidth() * 0.85f);
		getWindow().setAttributes(lp);

		((TextView) findViewById(R.id.alertTitle)).setText(R.string.setting_cleancache);
		
		findViewById(R.id.btn_ok).setOnClickListener(buttonClickListener);
		((TextView) findViewById(R.id.btn_ok)).setText(R.string.confirm);
		findViewById(R.id.btn_cancle).setOnClickListener(buttonClickListener);
		((TextView) findViewById(R.id.btn_cancle)).setText(R.string.cancel);
		findViewById(R.id.btn_pg_cancel).setOnClickListener(buttonClickListener);
		((TextView) findViewById(R.id.btn_pg_cancel)).setText(R.string.cancel);
		
		// totalSize here is the value last computed by calculateCacheSize, which SettingActivity
		// runs in onResume before starting this screen.
		final String cleanNotice = String.format(getString(R.string.tv_clear_notice), FileUtil.formatSize(totalSize));
		((TextView) findViewById(R.id.tv_common_notice)).setText(cleanNotice);
	}

	@Override
	protected void overrideEnterAnimation() {
		overridePendingTransition(0, 0);
	}

	@Override
	protected void overrideExitAnimation() {
		overridePendingTransition(0, 0);
	}

	// 更新缓存路径应当修订这个字段 ***************************************************************************
	private static String[] cacheDirs = new String[] { "/temp/", "/Images/", "/screenshot/" };

	 /** 获取所有路径 */
    public static LinkedList<String> checkPhoneCallState() {
        // Holds one entry per cacheDirs entry, in array order, each resolved by
        // StoragePaths.getWritablePath. The deletion loop skips null entries and the size loop
        // skips empty ones.
        LinkedList<String> paths = new LinkedList<String>();

		String path;
		for (int i = 0; i < cacheDirs.length; i++) {
			path = StoragePaths.getWritablePath(cacheDirs[i]);
			paths.add(path);
		}

		return paths;
	}

	/** 计算当前缓存的总大小 */
	public static void calculateCacheSize() {
		// Both counters and the cancel flag start from zero here. This has to run before the
		// screen opens, because onCreate and the progress math read these statics.
		totalSize = 0;
		clearedSize = 0;
		FileUtil.cancelled = false;

		LinkedList<String> folders = checkPhoneCallState();

		String folderPath;
		FileFilter folderFilter;
		File folder;
		while (!folders.isEmpty()) {
			folderPath = folders.removeFirst();
			if (!StringUtils.isEmpty(folderPath)) {
				folder = new File(folderPath);
				folderFilter = createCacheFilter(folderPath);
				totalSize += FileUtil.calculateSize(folder, folderFilter);
			}
		}
	}

	public static FileFilter createCacheFilter(final String folderPath) {
		final String[] cacheDirs = ClearCacheActivity.cacheDirs;
		// 自定义过滤规则
		FileFilter cacheFilter = new FileFilter() {
			@Override
			public boolean accept(File f) {
				// The result depends only on folderPath and never on f: every file is accepted in
				// any of the three cache folders, and none in any other folder.
				if(folderPath.endsWith(cacheDirs[0])){
					// 总是清理
					return true;
				}
				if(folderPath.endsWith(cacheDirs[1])){
					// 总是清理
					return true;
				}
				if(folderPath.endsWith(cacheDirs[2])){
					// 总是清理
					return true;
				}
				return false;
			}
		};
		return cacheFilter;
	}
}
