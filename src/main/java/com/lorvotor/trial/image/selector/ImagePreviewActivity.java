/*
 * Shows a swipeable full-screen preview of local media items and returns the edited selection to
 * the calling activity. A caller starts it through one of the two start methods, passing either a
 * folder index or the item list itself. When a folder index is passed, the item list is loaded
 * asynchronously. onCreate reads the extras and builds ImagePagerAdapter over the item list and
 * the selected list. initViews then wires the widgets, and updateUiByType shows the controls for
 * the requested mode. Checkbox taps, deletes and page changes all read or change the shared
 * previewSelectList, and finishWithResult hands that list back under EXTRA_OUTPUT_LIST.
 */
package com.lorvotor.trial.image.selector;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.l;
import com.bumptech.glide.request.b.j;
import com.lorvotor.trial.BaseFragmentActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ToastUtils;
import com.lorvotor.trial.view.PreviewViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 预览界面
 */

public class ImagePreviewActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult by both start methods; the caller compares it
     * in onActivityResult to recognise this screen's result.
     */
    public static final int REQUEST_CODE = 68;

    /**
     * Display modes read from EXTRA_UI_TYPE. NORMAL shows selection controls, and DELETE shows a
     * delete button instead. The two CIRCLE modes hide the bars and show one dot per page. Only
     * UI_TYPE_CIRCLE uses the two-image page in the adapter.
     */
    public static final int UI_TYPE_NORMAL = 0;
    public static final int UI_TYPE_DELETE = 1;
    public static final int UI_TYPE_CIRCLE = 2;
    public static final int UI_TYPE_CIRCLE_ALT = 3;

    public static final String EXTRA_OUTPUT_LIST = "outputList";
    public static final String EXTRA_IS_DONE = "isDone";
    public static final String EXTRA_UI_TYPE = "uiType";
    public static final String EXTRA_PREVIEW_FOLDER_POSITION = "previewFolderPosition";
    public static final String EXTRA_PREVIEW_LIST = "previewList";
    public static final String EXTRA_PREVIEW_SELECT_LIST = "previewSelectList";
    public static final String EXTRA_MAX_SELECT_NUM = "maxSelectNum";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_FROM_CAMERA = "fromCamera";

    /**
     * Folder index from the intent; -1 means no folder was given and the item list must come from
     * EXTRA_PREVIEW_LIST.
     */
    private int previewFolderPosition = -1;
    private PreviewViewPager previewPager;
    private View toolbar;
    private View backView;
    private TextView titleView;
    private TextView doneTextView;
    private View deleteView;
    private View selectBarLayout;
    private CheckBox checkBox;
    private LinearLayout circleLayout;

    private ImagePagerAdapter adapter;
    /**
     * Both lists are replaced by whatever readIntentExtras gets from the intent, so either may
     * become null. previewSelectList is the one edited here and returned to the caller.
     */
    private List<LocalMedia> previewList = new ArrayList<>();
    private List<LocalMedia> previewSelectList = new ArrayList<>();

    /**
     * Index of the page shown first. It defaults to 1 when the extra is missing, so a caller
     * should always pass it.
     */
    private int previewPosition;
    private int maxSelectNum;
    private boolean fromCamera = false;
    private int uiType = UI_TYPE_NORMAL;
    /**
     * True means the next toggleFullScreen call enters full screen; it starts true because the
     * bars start visible.
     */
    private boolean fullScreen = true;

    /**
     * Variant for previewing a whole folder. Only the folder index is sent, so onCreate loads the
     * folder's images itself. The selected list is cast to ArrayList to travel as a Serializable
     * extra, so it must really be an ArrayList of Serializable items.
     */
    public static void start(Activity activity, int previewFolderPosition, List<LocalMedia> previewSelectList, int maxSelectNum, int position, boolean fromCamera, int uiType) {
        Intent intent = new Intent(activity, ImagePreviewActivity.class);
        intent.putExtra(EXTRA_UI_TYPE, uiType);
        intent.putExtra(EXTRA_PREVIEW_FOLDER_POSITION, previewFolderPosition);
        intent.putExtra(EXTRA_PREVIEW_SELECT_LIST, (ArrayList) previewSelectList);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_MAX_SELECT_NUM, maxSelectNum);
        intent.putExtra(EXTRA_FROM_CAMERA, fromCamera);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Variant for previewing a given list. Both lists are sent as Serializable extras, so each
     * must be an ArrayList.
     */
    public static void start(Activity activity, List<LocalMedia> previewList, List<LocalMedia> previewSelectList, int maxSelectNum, int position, boolean fromCamera, int uiType) {
        Intent intent = new Intent(activity, ImagePreviewActivity.class);
        intent.putExtra(EXTRA_UI_TYPE, uiType);
        intent.putExtra(EXTRA_PREVIEW_LIST, (ArrayList) previewList);
        intent.putExtra(EXTRA_PREVIEW_SELECT_LIST, (ArrayList) previewSelectList);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_MAX_SELECT_NUM, maxSelectNum);
        intent.putExtra(EXTRA_FROM_CAMERA, fromCamera);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagepreview);
        ToolbarHelper.setupToolbar(findViewById(R.id.toolbar));

        readIntentExtras();
        // With a folder index, the views are built only in the load callback, so no widget field
        // is set until loading finishes. Without one, the list from the intent is used at once,
        // and a missing list closes the screen.
        if (previewFolderPosition != -1) {
            loadFolderData();
        } else {
            if (previewList == null) {
                finish();
                return;
            }

            adapter = new ImagePagerAdapter(this, previewList, previewSelectList);
            initViews();
            updateUiByType();
        }
        // Zero animations make the screen appear without a transition; finish does the same on
        // exit.
        overridePendingTransition(0, 0);
    }

    private void readIntentExtras() {
        uiType = getIntent().getIntExtra(EXTRA_UI_TYPE, UI_TYPE_NORMAL);
        previewFolderPosition = getIntent().getIntExtra(EXTRA_PREVIEW_FOLDER_POSITION, -1);
        previewList = (List<LocalMedia>) getIntent().getSerializableExtra(EXTRA_PREVIEW_LIST);
        previewSelectList = (List<LocalMedia>) getIntent().getSerializableExtra(EXTRA_PREVIEW_SELECT_LIST);
        // Defaults are up to 9 selections, a first page index of 1, and not from the camera.
        maxSelectNum = getIntent().getIntExtra(EXTRA_MAX_SELECT_NUM, 9);
        previewPosition = getIntent().getIntExtra(EXTRA_POSITION, 1);
        fromCamera = getIntent().getBooleanExtra(EXTRA_FROM_CAMERA, false);
    }

    private void loadFolderData() {
        // The callback replaces previewList with the images of the folder at
        // previewFolderPosition, which must be a valid index into the returned folders. If the
        // load yields no folders, previewList keeps the intent value. The folder variant of start
        // never sets that value, so the screen closes.
        ImageFolderLoader loader = new ImageFolderLoader(this, 1);
        loader.load(new ImageFolderLoader.FolderLoadListener() {
            @Override
            public void onFoldersLoaded(List<LocalMediaFolder> folders) {
                if (folders != null && !folders.isEmpty()) {
                    previewList = folders.get(previewFolderPosition).getImages();
                }

                if (previewList == null) {
                    finish();
                    return;
                }

                adapter = new ImagePagerAdapter(ImagePreviewActivity.this, previewList, previewSelectList);
                initViews();
                updateUiByType();
            }
        });

    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        backView = findViewById(R.id.back);
        backView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        // The title shows the one-based page over the total; for example, index 2 of 5 items reads
        // "3/5".
        titleView.setText((previewPosition + 1) + "/" + previewList.size());
        doneTextView = (TextView) findViewById(R.id.done_text);
        updateDoneButton();
        doneTextView.setOnClickListener(this);
        deleteView = findViewById(R.id.delete);
        deleteView.setOnClickListener(this);

        previewPager = (PreviewViewPager) findViewById(R.id.preview_pager);
        previewPager.setAdapter(adapter);
        // The starting page is set before the listener is attached, so onPageSelected does not run
        // for it. The title, checkbox and dot for that page are therefore set by hand here and in
        // updateUiByType.
        previewPager.setCurrentItem(previewPosition);
        previewPager.setOnPageChangeListener(pageChangeListener);

        selectBarLayout = findViewById(R.id.select_bar_layout);
        checkBox = (CheckBox) findViewById(R.id.checkbox_select);
        // Items from the camera cannot be selected here, so the checkbox is hidden.
        checkBox.setVisibility(fromCamera ? View.GONE : View.VISIBLE);
        updateCheckState(previewPosition);
        checkBox.setOnClickListener(this);

        circleLayout = (LinearLayout) findViewById(R.id.circle_layout);
    }

    /**
     * Must run after initViews because it touches the widget fields. NORMAL and DELETE leave the
     * window flags as they are. The circle modes hide the toolbar and select bar, go full screen,
     * and build one dot per item with the start page highlighted.
     */
    private void updateUiByType() {
        if (uiType == UI_TYPE_NORMAL) {
            toolbar.setVisibility(View.VISIBLE);
            selectBarLayout.setVisibility(View.VISIBLE);
            doneTextView.setVisibility(View.VISIBLE);
            deleteView.setVisibility(View.GONE);
            circleLayout.setVisibility(View.GONE);

        } else if (uiType == UI_TYPE_DELETE) {
            doneTextView.setVisibility(View.GONE);
            selectBarLayout.setVisibility(View.GONE);
            deleteView.setVisibility(View.VISIBLE);
            circleLayout.setVisibility(View.GONE);

        } else if (uiType == UI_TYPE_CIRCLE || uiType == UI_TYPE_CIRCLE_ALT) {
            toolbar.setVisibility(View.GONE);
            selectBarLayout.setVisibility(View.GONE);
            circleLayout.setVisibility(View.VISIBLE);
            setFullScreenFlag();
            createCircleIndicators();
            updateCircleIndicator(previewPosition);
        }
    }

    /**
     * Back and Done both go through finishWithResult, differing only in the isDone flag; Delete
     * asks for confirmation first.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finishWithResult(false);
                break;

            case R.id.done_text:
                finishWithResult(true);
                break;

            case R.id.delete:
                showDeleteDialog();
                break;

            case R.id.checkbox_select:
                // By the time onClick runs, the CheckBox has already toggled, so isChecked is the
                // new state the user asked for.
                boolean isChecked = checkBox.isChecked();
                // At the limit, a new check is refused and undone. For example, with maxSelectNum
                // 9 and 9 items selected, checking a tenth shows the toast and unchecks the box.
                // Unchecking is always allowed.
                if (previewSelectList.size() >= maxSelectNum && isChecked) {
                    ToastUtils.showLongText(getString(R.string.message_max_num, "" + maxSelectNum));
                    checkBox.setChecked(false);
                    return;
                }

                // The item is taken from the pager's current page, whose index matches
                // previewList.
                LocalMedia media = previewList.get(previewPager.getCurrentItem());
                if (isChecked) {
                    previewSelectList.add(media);
                } else {

                    // Selection is matched by path rather than object identity, because items in
                    // the two lists may be different objects for the same file. Only the first
                    // match is removed.
                    for (LocalMedia item : previewSelectList) {
                        if (item.getPath().equals(media.getPath())) {
                            previewSelectList.remove(item);
                            // Leaving the loop right after remove avoids the
                            // ConcurrentModificationException the iterator would throw on its next
                            // step.
                            break;
                        }
                    }
                }

                // Refreshes the Done label and enabled state with the new count.
                updateDoneButton();
                break;
        }
    }

    /**
     * Only the positive button deletes; the negative button and cancelling just dismiss the
     * dialog.
     */
    private void showDeleteDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setMessage("要删除这张照片吗？");
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                deleteCurrentImage();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }).setOnCancelListener2(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }).create().show();
    }

    /**
     * The guards return quietly if the views or lists are not ready, such as while a folder is
     * still loading.
     */
    private void deleteCurrentImage() {
        if (previewPager == null || adapter == null) {
            return;
        }

        int position = previewPager.getCurrentItem();
        if (previewList == null || previewSelectList == null) {
            return;
        }

        // The same index is removed from both lists, so this relies on previewList and
        // previewSelectList holding items in matching order.
        previewList.remove(position);
        previewSelectList.remove(position);
        // Deleting the last selected item closes the screen and returns the now empty list, unless
        // the screen was launched from the camera.
        if (previewSelectList.size() < 1) {
            finishWithResult(false);
            return;
        }

        // Steps back one page after a delete. Removing index 3 shows index 2, while removing index
        // 0 stays at 0, which now holds the former second item.
        position = position > 0 ? position - 1 : position;
        // updateData triggers notifyDataSetChanged, and because getItemPosition returns
        // POSITION_NONE the pager rebuilds every page. The title is then set by hand, because
        // setCurrentItem may not fire onPageSelected when the index is unchanged.
        adapter.updateData(previewList, previewSelectList);
        previewPager.setCurrentItem(position);
        titleView.setText((position + 1) + "/" + previewList.size());
    }

    /**
     * Done is disabled when nothing is selected. Otherwise it shows the count over the maximum,
     * for example "3" and "9" passed to done_num. Camera items keep the plain label.
     */
    private void updateDoneButton() {
        boolean enable = previewSelectList.size() != 0;
        doneTextView.setEnabled(enable);
        if (!enable || fromCamera) {
            doneTextView.setText(R.string.done);
        } else {
            doneTextView.setText(getString(R.string.done_num, previewSelectList.size() + "", maxSelectNum + ""));
        }
    }

    /**
     * Sets the checkbox from whether the page's item, matched by path, is in the selection.
     * position must be a valid previewList index.
     */
    private void updateCheckState(int position) {
        LocalMedia media = previewList.get(position);
        boolean isSelected = isSelected(media);
        checkBox.setChecked(isSelected);
    }

    private boolean isSelected(LocalMedia media) {
        for (LocalMedia item : previewSelectList) {
            if (item.getPath().equals(media.getPath())) {
                return true;
            }
        }

        return false;
    }

    /**
     * From the camera, Back (isDone false) sets no result, so the caller receives RESULT_CANCELED
     * with no data. Every other exit returns RESULT_OK with the current selection and whether Done
     * was pressed.
     */
    private void finishWithResult(boolean isDone) {
        if (!fromCamera || isDone) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_OUTPUT_LIST, (ArrayList) previewSelectList);
            intent.putExtra(EXTRA_IS_DONE, isDone);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Runs on each page change after the first page, keeping the title, checkbox and dot indicator
     * in step with the shown item.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            titleView.setText((position + 1) + "/" + previewList.size());
            updateCheckState(position);
            updateCircleIndicator(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    /**
     * Declared as an inner class so pages can read uiType and call toggleFullScreen. Each page is
     * a freshly inflated layout that is added to the container and serves as its own key object.
     * destroyItem removes that view, and isViewFromObject compares by identity.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private List<LocalMedia> images = new ArrayList<>();
        private List<LocalMedia> selectedImages = new ArrayList<>();

        private Context context;

        public ImagePagerAdapter(Context context, List<LocalMedia> images, List<LocalMedia> selectedImages) {
            this.context = context;
            this.images = images;
            this.selectedImages = selectedImages;
        }

        /**
         * Private, but still called from the outer activity after a delete.
         */
        private void updateData(List<LocalMedia> images, List<LocalMedia> selectedImages) {
            this.images = images;
            this.selectedImages = selectedImages;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return images != null ? images.size() : 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null && object instanceof View) {
                container.removeView((View) object);
            }
        }

        /**
         * UI_TYPE_CIRCLE pages show a thumbnail with a loading spinner, then the full image; every
         * other mode shows a single image. Each image view gets a PhotoViewAttacher for pinch
         * zoom, and a tap on any image goes to toggleFullScreen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = View.inflate(context, R.layout.fragment_imagepreview, null);
            if (uiType == UI_TYPE_CIRCLE) {
                view.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.preview_image).setVisibility(View.GONE);
                final ImageView thumbView = (ImageView) view.findViewById(R.id.thumbnail);
                final View loadingView = view.findViewById(R.id.loading);
                loadingView.setVisibility(View.VISIBLE);
                final ImageView originalView = (ImageView) view.findViewById(R.id.original_image);
                final PhotoViewAttacher thumbViewAttacher = new PhotoViewAttacher(thumbView);
                final PhotoViewAttacher originalViewAttacher = new PhotoViewAttacher(originalView);

                // The thumbnail uses previewList's path at this position and the full image uses
                // selectedImages at the same position. In this mode, both lists therefore need
                // more than position items.
                l.c(context)
                        .a(images.get(position).getPath())
                        .j()
                        .b(new j<Bitmap>(480, 800) {
                            @Override
                            public void a(Bitmap resource, com.bumptech.glide.request.a.c<? super Bitmap> glideAnimation) {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumbView.getLayoutParams();
                                // The thumbnail is sized to half the bitmap's pixel size, treated
                                // as dp. For example, a 480 by 800 bitmap gives 240 by 400 dp,
                                // which dpToPx converts back to pixels. The halving is integer
                                // division done before the float cast, so odd sizes round down.
                                params.width = AppUtils.dpToPx((float) (resource.getWidth() / 2));
                                params.height = AppUtils.dpToPx((float) (resource.getHeight() / 2));
                                thumbView.setImageBitmap(resource);
                                // update makes the attacher re-read the new drawable so zoom and
                                // scaling match the loaded bitmap.
                                thumbViewAttacher.update();
                            }
                        });
                thumbViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        toggleFullScreen();
                    }
                });

                l.c(context)
                        .a(selectedImages.get(position).getPath())
                        .j()
                        .b(new j<Bitmap>(480, 800) {
                            @Override
                            public void a(Bitmap resource, com.bumptech.glide.request.a.c<? super Bitmap> glideAnimation) {
                                // The spinner is hidden only when the full image arrives, not when
                                // the thumbnail does.
                                loadingView.setVisibility(View.GONE);
                                loadingView.setVisibility(View.GONE);
                                originalView.setImageBitmap(resource);
                                originalViewAttacher.update();
                            }
                        });

                originalViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        toggleFullScreen();
                    }
                });

            } else {
                final ImageView imageView = (ImageView) view.findViewById(R.id.preview_image);
                final PhotoViewAttacher viewAttacher = new PhotoViewAttacher(imageView);
                view.findViewById(R.id.load_layout).setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                // Other modes pass the item's path wrapped in a File.
                l.c(context)
                        .a(new File(images.get(position).getPath()))
                        .j()
                        .b(new j<Bitmap>(480, 800) {
                            @Override
                            public void a(Bitmap resource, com.bumptech.glide.request.a.c<? super Bitmap> glideAnimation) {
                                imageView.setImageBitmap(resource);
                                viewAttacher.update();
                            }
                        });

                viewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        toggleFullScreen();
                    }
                });
            }

            container.addView(view);

            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as stale, so notifyDataSetChanged recreates
            // all pages; this is what makes a delete show up.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * In NORMAL mode a tap hides or shows both bars, and in DELETE mode only the toolbar. The
     * window's full-screen flag follows, then fullScreen flips so the next tap does the opposite.
     */
    public void toggleFullScreen() {
        if (uiType == UI_TYPE_NORMAL) {
            toolbar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
            selectBarLayout.setVisibility(fullScreen ? View.GONE : View.VISIBLE);

        } else if (uiType == UI_TYPE_DELETE) {
            toolbar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);

        } else if (uiType == UI_TYPE_CIRCLE || uiType == UI_TYPE_CIRCLE_ALT) {
            // In the circle modes a tap closes the screen instead of toggling anything.
            finish();
            return;
        }

        if (fullScreen) {
            setFullScreenFlag();
        } else {
            clearFullScreenFlag();
        }
        fullScreen = !fullScreen;
    }

    /**
     * Sets FLAG_FULLSCREEN on the window attributes, hiding the status bar; clearFullScreenFlag
     * clears the same bit with a mask.
     */
    private void setFullScreenFlag() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    private void clearFullScreenFlag() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
    }

    /**
     * Builds one unselected dot per item in previewList, clearing old dots first so repeated calls
     * do not add extras. Does nothing outside the circle modes or before the views exist.
     */
    private void createCircleIndicators() {
        if (uiType != UI_TYPE_CIRCLE && uiType != UI_TYPE_CIRCLE_ALT) {
            return;
        }

        if (circleLayout == null || previewList == null) {
            return;
        }

        circleLayout.removeAllViews();
        int total = previewList.size();
        // -2 is WRAP_CONTENT for both sides. The same params object, with 3 dp side margins, is
        // shared by all dots.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        int margin = AppUtils.dpToPx(3.0F);
        params.gravity = Gravity.CENTER;
        params.leftMargin = margin;
        params.rightMargin = margin;

        for (int i = 0; i < total; i++) {
            ImageView indicator = new ImageView(this);
            indicator.setImageResource(R.drawable.ic_circle_nor);
            circleLayout.addView(indicator, params);
        }
    }

    /**
     * Gives the selected drawable to the dot at position and the normal one to all others. For
     * example, position 1 of 4 highlights only the second dot, and a position past the child count
     * highlights none.
     */
    private void updateCircleIndicator(int position) {
        if (circleLayout == null) {
            return;
        }

        int count = circleLayout.getChildCount();
        for (int i = 0; i < count; ++i) {
            ImageView indicator = (ImageView) circleLayout.getChildAt(i);
            if (i == position) {
                indicator.setImageResource(R.drawable.ic_circle_sel);
            } else {
                indicator.setImageResource(R.drawable.ic_circle_nor);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The zero-animation call runs after super.finish, so the screen closes with no exit
     * transition, matching onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
