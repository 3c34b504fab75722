/*
 * Screen for writing an appeal about a goods item: the user types a description, attaches up to
 * three local images, and submits. onCreate reads the goods id, appeal group id and process type
 * from the launching Intent. It closes the screen at once unless the goods id and the type are
 * both positive. Submitting runs uploadPhotos, which compresses the images into a temp directory
 * and hands them to ImageUploader. On upload success the URL is passed to submitAppeal, which
 * posts a multipart form; on success it reloads any open AppealListActivity and finishes, and
 * upload or post failures offer a retry dialog that starts again at uploadPhotos.
 */
package com.lorvotor.trial.Goods;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorvotor.trial.ActivityStack;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.download.MultipartBody;
import com.lorvotor.trial.image.selector.ImagePreviewActivity;
import com.lorvotor.trial.image.selector.ImageSelectorActivity;
import com.lorvotor.trial.image.selector.LocalMedia;
import com.lorvotor.trial.j.ImageUploader;
import com.lorvotor.trial.netprotocol.ResultData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.util.cache.StoragePaths;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;
import com.lorvotor.trial.view.MyLinearLayout;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AppealActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the appeal group id. Its int value becomes representationId and is sent
     * as the representationsid query parameter; when it is missing the value is 0.
     */
    public static String appealGroupIdExtra = "params_appeal_group_id";

    /**
     * What codes for messageHandler. MSG_SCROLL_TO_INPUT carries the visible height in arg1.
     */
    private static final int MSG_FINISH = 1;
    private static final int MSG_SCROLL_TO_INPUT = 2;
    private static final int MSG_RESET_SCROLLING = 3;

    /**
     * Network client created in initParams, shared with ImageUploader and used by submitAppeal.
     * onDestroy cancels it and sets it to null, so submitAppeal returns early after the screen is
     * destroyed.
     */
    public DataPullover pullover;
    private ScrollView panelScroll;
    private ImageView imageView;
    private EditText inputContent;
    private LinearLayout imagePanel;
    private TextView submitButton;

    // 选中的图片列表
    private ArrayList<String> selectedImages = new ArrayList<>();
    // 记录当前是否正在执行键盘相关的滚动
    private boolean keyboardScrolling;

    /**
     * Filled from the launching Intent in initParams. goodsId and appealType must both be positive
     * or onCreate finishes without building views; appealType also selects the uploader's trade
     * type.
     */
    private int appealType;
    private int goodsId;
    private int representationId;

    /**
     * Created without a Looper argument, so it is bound to the thread that builds the activity
     * (the main thread), and its messages can touch views.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH:
                    AppealActivity.this.finish();
                    break;

                case MSG_SCROLL_TO_INPUT:
                    AppealActivity.this.scrollToInputAbove(msg.arg1);
                    break;

                case MSG_RESET_SCROLLING:
                    AppealActivity.this.keyboardScrolling = false;
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private ImageUploader imageUploader;

    // 图片上传回调
    private ImageUploader.ImageUploadListener uploadCallback = new ImageUploader.ImageUploadListener() {
        /**
         * 图片上传成功
         * @param jointUrl 上传后的图片链接
         */
        @Override
        public void onSuccess(String jointUrl) {
            // The URL string reported by the uploader is passed straight on as the imgurl form
            // field of the appeal.
            submitAppeal(jointUrl);
        }

        /**
         * 图片上传失败
         */
        @Override
        public void onFailure() {
            // Hides the loading shown by uploadPhotos before offering a retry, which compresses
            // and uploads every image again.
            hideLoading();
            showRetryDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appeal);
        TitleBarHelper.adjustTitleBar(findViewById(R.id.titleBar));
        TitleBarHelper.adjustContentView(findViewById(R.id.panel_scroll));

        // initParams must run before the check because it fills goodsId and appealType. It also
        // builds pullover and imageUploader, even when the screen then closes.
        initParams();

        if (goodsId > 0 && appealType > 0) {
            initViews();
        } else {
            finish();
        }
    }

    private void initParams() {
        goodsId = getIntent().getIntExtra(AppealListActivity.EXTRA_GOODS_ID, 0);
        representationId = getIntent().getIntExtra(appealGroupIdExtra, 0);
        appealType = getIntent().getIntExtra(AppealListActivity.EXTRA_TRIAL_PROCESS_ID, 0);

        pullover = new DataPullover();
        int tradeTypeId;
        // Maps the process type to the uploader's trade type: both purchase stages give 4, review
        // gives 5, anything else gives 0. For example PROCESS_PURCHASE_CONFIRM passes 4.
        if (appealType == GoodsType.PROCESS_PURCHASE || appealType == GoodsType.PROCESS_PURCHASE_CONFIRM) {
            tradeTypeId = 4;
        } else if (appealType == GoodsType.PROCESS_REVIEW) {
            tradeTypeId = 5;
        } else {
            tradeTypeId = 0;
        }
        imageUploader = new ImageUploader(this, pullover, uploadCallback, tradeTypeId);
    }

    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.name_label)).setText("发布申诉");
        findViewById(R.id.title_driver).setVisibility(View.VISIBLE);

        panelScroll = (ScrollView) findViewById(R.id.panel_scroll);
        findViewById(R.id.panel_root).setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.img);
        inputContent = (EditText) findViewById(R.id.input_content);
        // The watcher recolours the input and enables submit only while there is text, so the
        // button cannot start a submission with an empty description.
        inputContent.addTextChangedListener(new AppealTextWatcher());
        inputContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus changes made during scrollToInputAbove are ignored, so its requestFocus
                // does not show or hide the keyboard again.
                if (!keyboardScrolling) {
                    if (!hasFocus){
                        AppUtils.hideKeyboard(v);
                    } else {
                        AppUtils.showKeyboard(v);
                    }
                }
            }
        });

        imagePanel = (LinearLayout) findViewById(R.id.img_panel);

        submitButton = (TextView) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        // Starts disabled because the input starts empty; AppealTextWatcher enables it once text
        // appears.
        submitButton.setEnabled(false);

        ((MyLinearLayout) findViewById(R.id.ime)).setOnResizeListener(new MyLinearLayout.OnResizeListener() {
            @Override
            public void onResize(int w, int h, int oldw, int oldh) {
                // 键盘升起
                if ((oldh - h) > AppUtils.dpToPx(180)) {
                    // A height drop of more than 180dp is taken as the keyboard opening. The new
                    // height h is posted as arg1 so the scroll runs as a later message, not inside
                    // the resize callback.
                    if (messageHandler != null) {
                        Message msg = new Message();
                        msg.what = MSG_SCROLL_TO_INPUT;
                        msg.arg1 = h;
                        messageHandler.sendMessage(msg);
                    }
                }
            }
        });

        // First draw: with no images the panel shows the add button in cell 0 and two invisible
        // placeholders.
        refreshImagePanel();
    }

    /**
     * Scrolls by how far a point 50dp below the input's top lies past the visible height. Example:
     * input top at y=900, visible height 700 and 50dp = 150px give 900-700+150 = 350px of scroll.
     * A zero or negative result does nothing.
     */
    private void scrollToInputAbove(int visibleHeight){
        int[] inputLocation = new int[2];
        inputContent.getLocationOnScreen(inputLocation);
        int visibleOffset = inputLocation[1] - visibleHeight + AppUtils.dpToPx(50);
        if (visibleOffset > 0) {
            keyboardScrolling = true;
            panelScroll.scrollBy(0, visibleOffset);
            inputContent.requestFocus();
            // keyboardScrolling stays true for 100 ms, so the focus listener ignores focus events
            // caused by the scroll and requestFocus.
            messageHandler.sendEmptyMessageDelayed(MSG_RESET_SCROLLING, 100);
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();

        // Reads as (images selected) || (text present), so any unsaved input asks for
        // confirmation. Otherwise a finish is queued 200 ms later, alongside the normal back
        // handling.
        if (selectedImages != null && !selectedImages.isEmpty() || !TextUtils.isEmpty(inputContent.getText())) {
            confirmLeave();
        } else {
            messageHandler.sendEmptyMessageDelayed(MSG_FINISH, 200);
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isFinishBlocked() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy stops pending requests. Nulling the field makes a
        // later submitAppeal return at once.
        if (pullover != null) {
            pullover.cancel();
            pullover = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();
        switch (v.getId()) {
            case R.id.common_back:
                onBackPressed();
                break;

            case R.id.btn_submit:
                // Upload starts only when AppUtils.isStatePair returns true for this view's hash
                // code and 1000. The hideKeyboard call above runs for every click either way.
                if (AppUtils.isStatePair(v.hashCode(), 1000)) {
                    uploadPhotos();
                }
                break;

            // Root panel clicks do nothing beyond the hideKeyboard call above, so a tap outside
            // the input dismisses the keyboard.
            case R.id.panel_root:
                break;
        }
    }

    private void hideKeyboard(){
        AppUtils.hideKeyboard(inputContent);
    }

    private void updateSubmitButton() {
        if (!TextUtils.isEmpty(inputContent.getText())) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * 刷新图片面板
     */
    private void refreshImagePanel() {
        if (selectedImages == null || imagePanel == null) {
            return;
        }

        imagePanel.removeAllViews();

        int imageCount = selectedImages.size();
        int columnCount;
        int addPosition;
        boolean showAddButton;
        // The row always has three cells. Example: 1 image gives addPosition 1 and columnCount 2,
        // so cell 0 is the image, cell 1 the add button and cell 2 an invisible placeholder. With
        // three or more images all cells are images with no add button, and only the first three
        // are drawn.
        if (imageCount < 3) {
            addPosition = imageCount;
            columnCount = imageCount + 1;
            showAddButton = true;
        } else {
            // 满三张以上不显示添加按钮
            addPosition = 3;
            columnCount = 3;
            showAddButton = false;
        }

        // Cells are 55x50dp with 15dp spacers between them, so the row is 3*55 + 2*15 = 195dp
        // wide.
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(55), AppUtils.dpToPx(50));
        LinearLayout.LayoutParams partitionParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(15), LinearLayout.LayoutParams.WRAP_CONTENT);

        View view;
        for (int i = 0; i < 3; i++) {
            if (i < columnCount) {
                view = createImageCell(i, showAddButton && i == addPosition);
            } else {
                view = null;
            }

            // 未使用的格子用空视图补位
            if (view == null) {
                // An invisible empty frame keeps the cell's width, so the visible cells keep their
                // positions.
                view = createImageCell(-1, false);
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            imagePanel.addView(view, cellParams);
            // 添加间隔
            if (i < 2) {
                LinearLayout partition = new LinearLayout(this);
                imagePanel.addView(partition, partitionParams);
            }
        }
    }

    /**
     * 创建图片项视图
     *
     * @param index       图片位于选中列表中的索引
     * @param isAddButton 当前是否为添加图片的按钮
     * @return 图片项视图
     */
    private View createImageCell(final int index, boolean isAddButton) {
        FrameLayout imgPanel = new FrameLayout(this);

        // A negative index means a placeholder: an empty frame with no content and no listeners.
        if (index < 0 || selectedImages == null) {
            return imgPanel;
        }

        if (isAddButton) {
            ImageView imgAdd = new ImageView(this);
            imgAdd.setScaleType(ImageView.ScaleType.FIT_XY);
            imgAdd.setImageResource(R.drawable.bg_upload_voucher);
            imgPanel.addView(imgAdd, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The selector is told how many slots remain, 3 minus the current count, for example 2
            // when one image is chosen.
            imgAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 打开图片选择界面
                    ImageSelectorActivity.start(AppealActivity.this, 3 - selectedImages.size(), 1, true, true, false);
                }
            });
        } else {
            ImageView img = new ImageView(this);
            Glide.with(this).load(new File(selectedImages.get(index))).d(R.drawable.ic_placeholder).j(R.drawable.ic_placeholder).d().f().into(img);
            imgPanel.addView(img, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previewImage(index);
                }
            });

            // 删除按钮
            ImageView del = new ImageView(this);
            del.setImageResource(R.drawable.btn_del_selector);
            FrameLayout.LayoutParams delParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            delParams.gravity = Gravity.TOP | Gravity.RIGHT;
            imgPanel.addView(del, delParams);
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // index was captured when the panel was built. It stays valid because each
                    // removal rebuilds the panel, which gives every remaining cell a fresh index.
                    selectedImages.remove(index);
                    refreshImagePanel();
                }
            });

        }
        return imgPanel;
    }

    /**
     * 预览图片
     *
     * @param index 目标图片的索引
     */
    private void previewImage(int index) {
        // Wraps each path as LocalMedia and passes that list twice, with the count and the tapped
        // index, to the preview screen.
        if (selectedImages == null) {
            return;
        }

        int imgCount = selectedImages.size();
        List<LocalMedia> selected = new ArrayList<>();
        for (int i = 0; i < imgCount; i++) {
            selected.add(new LocalMedia(selectedImages.get(i)));
        }

        ImagePreviewActivity.start(this, selected, selected, imgCount, index, false, 1);
    }

    /**
     * 提醒用户是否确定离开当前页面
     */
    private void confirmLeave() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setMessage("确定要退出当前编辑？");
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming calls finish directly, which discards the typed text and the chosen
                // images.
                if (dialog != null) {
                    dialog.dismiss();
                }
                AppealActivity.this.finish();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data leave the selection untouched.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // Request code 66 appends the returned path list to the current selection. Request code 68
        // replaces the whole selection with the paths from the returned LocalMedia list.
        if (requestCode == 66) {
            ArrayList<String> picList = data.getStringArrayListExtra("outputList");
            if (selectedImages != null && picList != null) {
                selectedImages.addAll(picList);
                refreshImagePanel();
            }
        } else if (requestCode == 68) {
            List<LocalMedia> selectedList = (List<LocalMedia>) data.getSerializableExtra("outputList");

            selectedImages.clear();
            for (LocalMedia localMedia : selectedList) {
                selectedImages.add(localMedia.getPath());
            }
            refreshImagePanel();
        }
    }

    /**
     * img is null when no images were selected; then only the remarks field is sent.
     */
    private void submitAppeal(String img) {
        if (pullover == null) {
            return;
        }

        byte[] data;
        try {
            // Both fields are URL-encoded with URLEncoder.encode(String), which uses the platform
            // default charset. An exception here hides the loading and returns without a retry
            // dialog.
            String description = inputContent.getText().toString();
            if (!TextUtils.isEmpty(img)) {
                data = MultipartBody.buildBody(new MultipartBody.FormPart("remarks", URLEncoder.encode(description)),
                        new MultipartBody.FormPart("imgurl", URLEncoder.encode(img)));
            } else {
                data = MultipartBody.buildBody(new MultipartBody.FormPart("remarks", URLEncoder.encode(description)));
            }
        } catch (Exception e) {
            // 编码过程出错
            Logger.error(e);
            hideLoading();
            return;
        }

        // goodsId and representationId go into the query string. UrlUtils.signUrl signs the URL
        // before it is posted with the multipart bytes as the body.
        String url = new StringBuffer(ApiUrls.API_2013_URL).append("&goodsid=")
                .append(goodsId).append("&representationsid=").append(representationId).toString();

        pullover.submitPost(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, url), ResultData.class, null, null, new DataCallback<ResultData>() {
            @Override
            public void onResult(ResultData data, DataPullover.PullOptions options) {

                // Loading is hidden on every result, and a retry is offered when the base status
                // code is not 10000. The appeal counts as
                // submitted only when Status is also 1. Any server Description is shown as a toast
                // whatever the outcome.
                hideLoading();
                if (data != null && data.BaseStatusCode == 10000) {
                    if (data != null && data.BaseStatusCode == 10000 && data.Status == 1) {
                        onSubmitSuccess();
                    }
                } else {
                    showRetryDialog();
                }
                if (data != null && !TextUtils.isEmpty(data.Description)) {
                    ToastUtils.showTextWithGravity(data.Description, Gravity.CENTER, 0);
                }
            }

            @Override
            public void onResult(int resultCode, DataPullover.PullOptions options) {
                // This overload gets only a result code, and any such result counts as a failure
                // with a retry offered.
                hideLoading();
                showRetryDialog();
            }
        }, data);
    }

    // 提交申诉成功
    private void onSubmitSuccess() {
        // Looks for an AppealListActivity in the activity stack and calls loadData(false) on it,
        // so that its list can show the new appeal before this screen closes.
        BaseActivity activity = ActivityStack.getInstance().findActivity(new ActivityStack.ActivityPredicate() {
            @Override
            public boolean test(BaseActivity act) {
                return act != null && act instanceof AppealListActivity;
            }
        });
        if (activity != null && activity instanceof AppealListActivity) {
            ((AppealListActivity) activity).loadData(false);
        }
        finish();
    }

    /**
     * 显示申诉发布出错之后的重试按钮
     */
    private void showRetryDialog(){
        // Retry starts again at uploadPhotos, so all images are compressed and uploaded again.
        // setCancelable(false) means only the two buttons close the dialog.
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setMessage("提交申诉失败，是否重新提交？");
        builder.setPositiveButton(R.string.label_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                uploadPhotos();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.setCancelable(false);
        builder.show2();
    }

    /**
     * 开始上传图片
     */
    private void uploadPhotos() {
        // When there are no images, or no uploader, the appeal is sent at once without an image
        // URL. Both branches show loading first.
        if (selectedImages != null && selectedImages.size() > 0 && imageUploader != null) {
            showLoading(0);
            // 获取临时目录的路径
            String path = StoragePaths.resolvePath("/temp/", 20 * 1024 * 1024);
            // Each source image is compressed into the temp directory under a millisecond
            // timestamp and index name. An image whose compression fails is dropped, so fewer paths than
            // selected images may reach the uploader. If every compression fails, the uploader
            // still gets an empty list.
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }

            ArrayList<String> selected = new ArrayList<>();
            String filePath;
            for (int i = 0; i < selectedImages.size(); i++) {
                filePath = selectedImages.get(i);
                // 压缩图片
                String newFilePath = path + System.currentTimeMillis() + "_" + i + "_pic_thumbnail.jpg";
                boolean isCompressFileSuccess = BitmapUtils.compressImageFile(filePath, newFilePath);
                if (!isCompressFileSuccess) {
                    continue;
                }
                selected.add(newFilePath);
            }

            // The flag true is passed through to ImageUploader, and the result comes back through
            // uploadCallback.
            imageUploader.uploadPaths(selected, true);
        } else {
            showLoading(0);
            submitAppeal(null);
        }
    }


    // 申诉文本变更监听
    class AppealTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text switches to the error background and non-empty text to the gray one.
            // Either way the submit button state is checked again.
            if (s == null || TextUtils.isEmpty(s.toString())) {
                inputContent.setBackgroundResource(R.drawable.bg_input_error);
            } else {
                inputContent.setBackgroundResource(R.drawable.bg_input_gray);
            }
            updateSubmitButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
