/*
 * Reads its limits and mode from the intent, builds a three-column grid, and fills it once
 * ImageFolderLoader delivers the folder list. The grid's adapter reports selection changes, camera
 * taps and picture taps back through selectListener. A picture tap either ends the screen (single
 * mode) or opens ImagePreviewActivity, whose answer either ends the screen or is written back into
 * the adapter. A camera shot goes to a timestamped DCIM file whose path survives recreation in the
 * saved state, and is then shown in the previewer. Every exit with a result goes through
 * finishWithResult, which turns LocalMedia into plain paths.
 */
package com.lorvotor.trial.image.selector;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvotor.trial.BaseFragmentActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks local pictures: the device's pictures by folder in a grid (with a camera cell first when
 * asked), up to maxSelectNum of them, with a preview. The chosen paths go back to the caller's
 * onActivityResult under REQUEST_IMAGE as a String list in EXTRA_RESULT.
 */
public class ImageSelectorActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Request code that start uses, so the caller's onActivityResult receives the path list under
	 * it.
	 */
	public static final int REQUEST_IMAGE = 66;
	/**
	 * Request code for the system camera, told apart from the previewer's code in
	 * onActivityResult.
	 */
	public static final int REQUEST_CAMERA = 67;

	public static final String EXTRA_RESULT = "outputList";
	public static final String EXTRA_MAX_SELECT_NUM = "maxSelectNum";
	public static final String EXTRA_SELECT_MODE = "selectMode";
	public static final String EXTRA_SHOW_CAMERA = "showCamera";
	public static final String EXTRA_ENABLE_PREVIEW = "enablePreview";
	/**
	 * Bundle key for cameraPath, so a photo path set before the camera opened is still known if
	 * the activity is recreated before the result arrives.
	 */
	private static final String STATE_CAMERA_PATH = "cameraPath";

	/** Several pictures, each with a check box. */
	public static final int MODE_MULTIPLE = 1;
	/** One picture: a tap on it is the choice. */
	public static final int MODE_SINGLE = 2;

	/**
	 * These defaults match the ones onCreate uses when the intent lacks an extra.
	 */
	private int maxSelectNum = 9;
	private int selectMode = MODE_MULTIPLE;
	private boolean showCamera = true;
	private boolean enablePreview = true;

	private TextView titleView;
	private TextView doneTextView;
	private TextView folderNameView;
	private TextView previewTextView;
	private ImageGridAdapter adapter;
	private List<LocalMediaFolder> folders = new ArrayList<LocalMediaFolder>();
	/**
	 * Index into folders of the folder on show, passed to the previewer on a picture tap.
	 */
	private int folderPosition = 0;
	private String cameraPath;

	/**
	 * enableCrop is taken for the callers' sake; the app has no crop screen, so pictures come back
	 * as they are.
	 */
	public static void start(Activity activity, int maxSelectNum, int mode, boolean showCamera, boolean enablePreview, boolean enableCrop) {
		Intent intent = new Intent(activity, ImageSelectorActivity.class);
		intent.putExtra(EXTRA_MAX_SELECT_NUM, maxSelectNum);
		intent.putExtra(EXTRA_SELECT_MODE, mode);
		intent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
		intent.putExtra(EXTRA_ENABLE_PREVIEW, enablePreview);
		// Back calls finish() without setResult, so the caller then gets RESULT_CANCELED instead
		// of RESULT_OK with paths.
		activity.startActivityForResult(intent, REQUEST_IMAGE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_selector);
		ToolbarHelper.setupToolbar(findViewById(R.id.toolbar));

		maxSelectNum = getIntent().getIntExtra(EXTRA_MAX_SELECT_NUM, 9);
		selectMode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_MULTIPLE);
		showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true);
		enablePreview = getIntent().getBooleanExtra(EXTRA_ENABLE_PREVIEW, true);
		// Only cameraPath comes from saved state; the settings above are always read from the
		// intent again.
		if (savedInstanceState != null) {
			cameraPath = savedInstanceState.getString(STATE_CAMERA_PATH);
		}

		findViewById(R.id.back).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title);
		doneTextView = (TextView) findViewById(R.id.done_text);
		doneTextView.setOnClickListener(this);
		// In single mode a picture tap finishes the screen, so the done button is hidden.
		doneTextView.setVisibility(selectMode == MODE_SINGLE ? View.GONE : View.VISIBLE);
		folderNameView = (TextView) findViewById(R.id.folder_name);
		folderNameView.setOnClickListener(this);
		previewTextView = (TextView) findViewById(R.id.preview_text);
		previewTextView.setOnClickListener(this);
		// A preview of the selection needs check boxes, so it shows only in multiple mode with
		// preview enabled.
		previewTextView.setVisibility(enablePreview && selectMode == MODE_MULTIPLE ? View.VISIBLE : View.GONE);

		// The grid is made here rather than in the layout: RecyclerView reads its own styleable
		// resources when inflated from XML.
		RecyclerView recyclerView = new RecyclerView(this);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
		adapter = new ImageGridAdapter(this, maxSelectNum, selectMode, showCamera, enablePreview);
		adapter.setOnImageSelectChangedListener(selectListener);
		recyclerView.setAdapter(adapter);
		((FrameLayout) findViewById(R.id.image_grid)).addView(recyclerView,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Brings the done and preview texts in line with the adapter's current selection before
		// any folder arrives.
		updateSelectState(adapter.getSelectedImages());

		new ImageFolderLoader(this, ImageFolderLoader.TYPE_IMAGE).load(new ImageFolderLoader.FolderLoadListener() {
			@Override
			public void onFoldersLoaded(List<LocalMediaFolder> loaded) {
				folders = loaded;
				// With no folders the grid stays as it is, and the folder dialog stays a no-op
				// because showFolderDialog checks the same list.
				if (folders.isEmpty()) {
					return;
				}
				// Falls back to the first folder if the remembered index lies beyond the loaded
				// list.
				showFolder(folderPosition < folders.size() ? folderPosition : 0);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_CAMERA_PATH, cameraPath);
	}

	private void showFolder(int position) {
		folderPosition = position;
		// position must be a valid index of folders; both callers pass one (the loader's checked
		// index or the dialog's row).
		LocalMediaFolder folder = folders.get(position);
		titleView.setText(folder.getName());
		folderNameView.setText(folder.getName());
		adapter.setImages(folder.getImages());
	}

	private ImageGridAdapter.ImageSelectListener selectListener = new ImageGridAdapter.ImageSelectListener() {
		@Override
		public void onSelectionChanged(List<LocalMedia> selectedImages) {
			updateSelectState(selectedImages);
		}

		@Override
		public void onCameraClick() {
			startCamera();
		}

		@Override
		public void onPictureClick(LocalMedia media, int position) {
			// In single mode the tapped picture alone is the result, without any preview.
			if (selectMode == MODE_SINGLE) {
				List<LocalMedia> single = new ArrayList<LocalMedia>();
				single.add(media);
				finishWithResult(single);
			} else {
				// The previewer loads the same folder list again and pages through this folder.
				ImagePreviewActivity.start(ImageSelectorActivity.this, folderPosition, adapter.getSelectedImages(),
						maxSelectNum, position, false, ImagePreviewActivity.UI_TYPE_NORMAL);
			}
		}
	};

	/**
	 * Example: 3 picked with maxSelectNum 9 fills R.string.done_num with "3" and "9" and puts a
	 * count of 3 on the preview label; at 0 both buttons are disabled and show their plain texts.
	 */
	private void updateSelectState(List<LocalMedia> selectedImages) {
		int count = selectedImages.size();
		doneTextView.setEnabled(count > 0);
		if (count > 0) {
			doneTextView.setText(getString(R.string.done_num, count + "", maxSelectNum + ""));
			previewTextView.setText("预览(" + count + ")");
		} else {
			doneTextView.setText(R.string.done);
			previewTextView.setText("预览");
		}
		previewTextView.setEnabled(count > 0);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back:
				finish();
				break;

			case R.id.done_text:
				finishWithResult(adapter.getSelectedImages());
				break;

			case R.id.preview_text:
				// A copy of the selection serves as both the pages and the selected set, opened at
				// its first item.
				List<LocalMedia> selected = new ArrayList<LocalMedia>(adapter.getSelectedImages());
				ImagePreviewActivity.start(this, selected, selected, maxSelectNum, 0, false, ImagePreviewActivity.UI_TYPE_NORMAL);
				break;

			case R.id.folder_name:
				showFolderDialog();
				break;
		}
	}

	private void showFolderDialog() {
		if (folders.isEmpty()) {
			return;
		}
		CharSequence[] names = new CharSequence[folders.size()];
		for (int i = 0; i < names.length; i++) {
			// Each row is the folder name followed by its image count in parentheses; a folder of
			// 12 reads "Name(12)".
			names[i] = folders.get(i).getName() + "(" + folders.get(i).getImageNum() + ")";
		}
		new CustomAlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// which is the row index, and rows were built in the order of folders, so it
				// indexes folders directly.
				showFolder(which);
			}
		}).create().show();
	}

	private void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Without an app that handles image capture, a toast is shown and nothing starts.
		if (intent.resolveActivity(getPackageManager()) == null) {
			ToastUtils.showShortText("没有可用的相机");
			return;
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		// The millisecond timestamp gives each shot its own name in the public DCIM directory.
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		// Stored before launch because onActivityResult reads the photo's path from this field,
		// not from the returned intent.
		cameraPath = file.getAbsolutePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getFileUri(this, file));
		// The grant flags let the camera app write to the Uri that AppUtils.getFileUri built for
		// the file.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or preview leaves the screen and its selection as they were.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CAMERA) {
			// A lost path or a file the camera never wrote ends here without a preview.
			if (cameraPath == null || !new File(cameraPath).exists()) {
				return;
			}
			// Makes the photo known to MediaStore, so the grid shows it next time.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(cameraPath))));
			List<LocalMedia> shot = new ArrayList<LocalMedia>();
			shot.add(new LocalMedia(cameraPath));
			// The new photo alone is both page and selection, opened with the boolean flag set,
			// unlike the grid's preview calls.
			ImagePreviewActivity.start(this, shot, shot, maxSelectNum, 0, true, ImagePreviewActivity.UI_TYPE_NORMAL);
		} else if (requestCode == ImagePreviewActivity.REQUEST_CODE && data != null) {
			List<LocalMedia> selected = (List<LocalMedia>) data.getSerializableExtra(ImagePreviewActivity.EXTRA_OUTPUT_LIST);
			if (selected == null) {
				return;
			}
			// The previewer's done flag ends this screen with its list; otherwise its list
			// replaces the grid's selection.
			if (data.getBooleanExtra(ImagePreviewActivity.EXTRA_IS_DONE, false)) {
				finishWithResult(selected);
			} else {
				adapter.setSelectedImages(selected);
			}
		}
	}

	private void finishWithResult(List<LocalMedia> selected) {
		// Paths keep the order of the selection list; the caller gets RESULT_OK and this screen
		// closes.
		ArrayList<String> paths = new ArrayList<String>();
		for (LocalMedia media : selected) {
			paths.add(media.getPath());
		}
		setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, paths));
		finish();
	}
}
