/*
 * Lets the user write an evaluation for a trial, made of a text entry and one screenshot, and then
 * uploads and posts both. Goods id, trial id, edit flag and shop type come from the intent, and
 * missing ids close the screen at once. Submitting compresses each image into a temp folder and
 * hands the files to ImageUploader. The uploader's success callback passes the returned picture
 * string to submitEvaluation, which posts text and pictures. Success opens StyleDataActivity and
 * finishes, while an upload or request failure offers a retry that restarts the whole upload.
 */
package com.lorvotor.trial.Goods;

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
import android.widget.Toast;

import com.bumptech.glide.l;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.download.MultipartBody;
import com.lorvotor.trial.image.selector.ImagePreviewActivity;
import com.lorvotor.trial.image.selector.ImageSelectorActivity;
import com.lorvotor.trial.image.selector.LocalMedia;
import com.lorvotor.trial.netprotocol.ResultFormData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.style.StyleDataActivity;
import com.lorvotor.trial.j.ImageUploader;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.DeviceInfo;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;
import com.lorvotor.trial.util.cache.StoragePaths;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AppraiseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys: callers put the goods and trial ids as ints, the edit flag as a boolean
     * and the shop type as an int.
     */
    public static String EXTRA_GOODS_ID = "params_goods_id";
    public static String EXTRA_TRIAL_ID = "params_trial_id";
    public static String EXTRA_IS_EDIT = "params_is_edit";
    public static String EXTRA_SHOP_TYPE = "params_shop_type";

    private int goodsId;
    private int trialId;
    /**
     * Sent as opttype 1 when true and 0 otherwise in the submit URL.
     */
    private boolean isEdit;
    /**
     * A value of 1 picks the first set of hints and help URL through isJdPlatform; any other
     * value, including the default 0, picks the second set.
     */
    private int shopType;

    /**
     * Shared by ImageUploader and submitEvaluation; onDestroy cancels and nulls it, after which
     * submitEvaluation sends nothing.
     */
    public DataPullover pullover;
    private ImageUploader uploader;

    private EditText contentInput;

    private ScrollView panelScroll;
    private View htmlButton;

    private ImageView screenshotView;
    private LinearLayout imagePanel;

    private TextView submitView;

    /**
     * Local paths of the chosen screenshots, in order. onActivityResult fills it and a cell's
     * delete button shrinks it; the grid, preview, submit check and upload all read it.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();

    /**
     * Message 0 finishes the activity; onBackPressed posts it with a 200 ms delay when there is no
     * input to lose.
     */
    private Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    AppraiseActivity.this.finish();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appraise);

        StatusBarUtil.fitStatusBarView(findViewById(R.id.titleBar));
        StatusBarUtil.fitNavigationBarView(findViewById(R.id.panel_scroll));

        // Must run before the id check below, because it is what reads goodsId and trialId; both
        // default to 0 and so fail the check when absent.
        checkPhoneCallState();

        if (goodsId <= 0 || trialId <= 0) {
            finish();
        } else {
            initViews();
        }
    }

    /**
     * Reads the intent extras and creates the network helper and the uploader. The listener passed
     * in is a field set at construction, so it is already non-null here.
     */
    private void checkPhoneCallState() {
        goodsId = getIntent().getIntExtra(EXTRA_GOODS_ID, 0);
        trialId = getIntent().getIntExtra(EXTRA_TRIAL_ID, 0);
        isEdit = getIntent().getBooleanExtra(EXTRA_IS_EDIT, false);
        shopType = getIntent().getIntExtra(EXTRA_SHOP_TYPE, 0);

        pullover = new DataPullover();
        uploader = new ImageUploader(this, pullover, uploadListener, 3);
    }

    /**
     * 初始化页面
     */
    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.name_label)).setText("发布评价");
        findViewById(R.id.title_driver).setVisibility(View.VISIBLE);

        submitView = (TextView) findViewById(R.id.right_view);
        submitView.setVisibility(View.VISIBLE);
        submitView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        submitView.setText("发布");
        submitView.setTextColor(getResources().getColorStateList(R.color.common_text_selector));
        submitView.setOnClickListener(this);
        // Starts disabled; updateSubmitState turns it on once there is both text and an image.
        submitView.setEnabled(false);

        panelScroll = (ScrollView) findViewById(R.id.panel_scroll);

        findViewById(R.id.panel_root).setOnClickListener(this);
        screenshotView = (ImageView) findViewById(R.id.img);

        contentInput = (EditText) findViewById(R.id.input_content);
        contentInput.setHint(isJdPlatform() ?
                "请输入您在京东平台的评价文字内容" : "请输入您在淘宝平台的评价文字内容");
        // Every edit of the text rechecks whether submit may be enabled.
        contentInput.addTextChangedListener(new ContentTextWatcher());
        contentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    AppUtils.hideKeyboard(v);
                } else {
                    AppUtils.showKeyboard(v);
                }
            }
        });

        TextView imgHint = (TextView) findViewById(R.id.img_hint);
        imgHint.setText(isJdPlatform() ? "请上传京东平台的评价内容截图" : "请上传淘宝平台的评价内容截图");

        htmlButton = findViewById(R.id.btn_html);
        htmlButton.setOnClickListener(this);

        imagePanel = (LinearLayout) findViewById(R.id.img_panel);
        // Draws the initial state, which is the add tile because imagePaths is still empty.
        refreshImageGrid();
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // With no images and no text the screen closes without asking: the default back handling
        // runs and the delayed message 0 also finishes it. Any input leads to a confirmation
        // dialog instead.
        if ((imagePaths == null || imagePaths.isEmpty())
                && TextUtils.isEmpty(contentInput.getText())) {
            exitHandler.sendEmptyMessageDelayed(0, 200L);
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }

    @Override
    protected boolean isFinishBlocked() {
        // Routes finish requests through the same back logic so that entered input still triggers
        // the confirmation, and returns true.
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels outstanding requests; nulling the field makes a late upload success skip the
        // post, since submitEvaluation checks it.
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
            case R.id.btn_html:
                // The help page opens only when AppUtils.isStatePair(v.hashCode(), 1000) returns
                // true; the same gate guards submit below.
                if (AppUtils.isStatePair(v.hashCode(), 1000)) {
                    String helpUrl = isJdPlatform() ? ApiUrls.HELP_JD_COMMENT_URL : ApiUrls.HELP_TAOBAO_COMMENT_URL;
                    AppUtils.openUrl(this, helpUrl);
                }
                break;
            case R.id.common_back:
                onBackPressed();
                break;
            case R.id.right_view:
                if (AppUtils.isStatePair(v.hashCode(), 1000)) {
                    // Submission always starts with the image upload; the text is posted only from
                    // the uploader's success callback.
                    uploadImages();
                }
                break;
            default:
                break;
        }
    }

    private void hideKeyboard() {
        AppUtils.hideKeyboard(contentInput);
    }

    /**
     * Enables submit only when there is at least one image path and the text is not empty; for
     * example, text with no image leaves it disabled.
     */
    private void updateSubmitState() {
        if ((imagePaths == null || imagePaths.isEmpty())
                || TextUtils.isEmpty(contentInput.getText())) {
            submitView.setEnabled(false);
        } else {
            submitView.setEnabled(true);
        }
    }

    /**
     * Rebuilds the panel with a single 86x79 dp cell for index 0. With imagePaths empty, contains
     * is true and the cell is the add tile; with one or more paths it shows the first image with a
     * delete button. It is called after every change to imagePaths.
     */
    private void refreshImageGrid() {
        if (imagePaths == null || imagePanel == null)
            return;
        imagePanel.removeAllViews();

        boolean contains = imagePaths.size() < 1;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                AppUtils.dpToPx(86.0F),
                AppUtils.dpToPx(79.0F));

        View cell = createImageCell(0, contains);
        if (cell == null) {
            cell = createImageCell(-1, false);
            if (cell != null) {
                cell.setVisibility(View.INVISIBLE);
            }
        }

        imagePanel.addView(cell, params);
    }

    /**
     * Returns a FrameLayout. For position >= 0 it holds either the add tile (isAdd) or the image
     * at that position plus a delete button; for a negative position it stays empty.
     */
    private View createImageCell(final int position, boolean isAdd) {
        FrameLayout container = new FrameLayout(this);
        if (position >= 0 && imagePaths != null) {
            if (isAdd) {
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageResource(R.drawable.bg_upload_screenshot);
                container.addView(imageView, new FrameLayout.LayoutParams(-1, -1));

                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the selector with count 1, so one screenshot is picked per visit;
                        // the chosen paths come back through onActivityResult.
                        int count = 1;
                        ImageSelectorActivity.start(
                                AppraiseActivity.this, 1, count, true, true, false);
                    }
                });
            } else {
                ImageView imageView = new ImageView(this);
                // Loads the local file through l's builder chain into imageView, with
                // ic_placeholder given to both the d and j calls.
                l.a(this)
                        .a(new File(imagePaths.get(position)))
                        .d(R.drawable.ic_placeholder)
                        .j(R.drawable.ic_placeholder)
                        .d()
                        .f()
                        .a(imageView);
                container.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        previewImages(position);
                    }
                });

                ImageView delView = new ImageView(this);
                delView.setImageResource(R.drawable.btn_del_selector);
                FrameLayout.LayoutParams delParams = new FrameLayout.LayoutParams(-2, -2);
                delParams.gravity = Gravity.TOP | Gravity.RIGHT;
                container.addView(delView, delParams);
                delView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Removes the path at the position captured when the cell was built, then
                        // rebuilds the grid and rechecks submit.
                        imagePaths.remove(position);
                        refreshImageGrid();
                        updateSubmitState();
                    }
                });
            }
        }
        return container;
    }

    /**
     * Wraps every path in a LocalMedia and opens the preview at the tapped position; the same list
     * is passed as both media arguments, together with the total count.
     */
    private void previewImages(int position) {
        if (imagePaths != null) {
            int size = imagePaths.size();
            List<LocalMedia> allMedia = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                allMedia.add(new LocalMedia(imagePaths.get(i)));
            }
            ImagePreviewActivity.start(this, allMedia, allMedia, size, position, false, 1);
        }
    }

    private void showExitDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setMessage("确定要退出当前编辑？");
        // Confirming discards the input and finishes; cancelling or dismissing only closes the
        // dialog.
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                AppraiseActivity.this.finish();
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

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data == null)
                return;

            // Code 66 appends the returned string paths to the list. Code 68 returns LocalMedia
            // objects and replaces the whole list with their paths, in the returned order.
            if (requestCode == 66) {
                ArrayList<String> list = data.getStringArrayListExtra("outputList");
                if (imagePaths != null && list != null) {
                    imagePaths.addAll(list);
                    refreshImageGrid();
                    updateSubmitState();
                }
            } else if (requestCode == 68) {
                List<LocalMedia> selectValue = (List<LocalMedia>) data.getSerializableExtra("outputList");
                imagePaths.clear();
                for (LocalMedia macro : selectValue) {
                    imagePaths.add(macro.getPath());
                }
                refreshImageGrid();
                updateSubmitState();
            }
        }
    }

    /**
     * Posts the text and the uploader's picture string as two URL-encoded multipart form fields.
     * The URL carries goods id, trial id, opttype and the device id and is signed by
     * UrlUtils.signUrl. If building the body throws, it logs, hides loading and sends nothing.
     */
    private void submitEvaluation(String imgs) {
        if (pullover != null) {
            byte[] bytesData;
            try {
                String content = contentInput.getText().toString();
                bytesData = MultipartBody.buildBody(
                        new MultipartBody.FormPart("evaluationcontent", URLEncoder.encode(content)),
                        new MultipartBody.FormPart("evaluationimg", URLEncoder.encode(imgs)));
            } catch (Exception e) {
                Logger.error(e);
                hideLoading();
                return;
            }

            StringBuffer urlPath = new StringBuffer(ApiUrls.API_2011_URL).append("&trialprocessaction=")
                    .append(GoodsType.PROCESS_APPRAISE).append("&goodsid=").append(goodsId)
                    .append("&trialid=").append(trialId).append("&opttype=").append(isEdit ? 1 : 0)
                    .append("&imei=").append(DeviceInfo.getDeviceIdSafe());
            //提交试用数据
            pullover.submitPost(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, urlPath.toString()),
                    ResultFormData.class, null, null, new DataCallback<ResultFormData>() {
                        @Override
                        public void onResult(ResultFormData result, DataPullover.PullOptions options) {
                            AppraiseActivity.this.hideLoading();
                            if (result != null) {
                                // Success needs both BaseStatusCode 10000 and Status 1. Any other
                                // result shows its Description as a centred toast when present; a
                                // null result only hides loading.
                                if (result.BaseStatusCode == 10000 && result.Status == 1) {
                                    // 开始结果页面
                                    openResultPage(result);
                                } else if (!TextUtils.isEmpty(result.Description)) {
                                    ToastUtils.show(result.Description, Gravity.CENTER, Toast.LENGTH_SHORT);
                                }
                            }
                        }

                        @Override
                        public void onResult(int result, DataPullover.PullOptions options) {
                            AppraiseActivity.this.hideLoading();
                            AppraiseActivity.this.showRetryDialog();
                        }

                    }, bytesData);
        }
    }

    /**
     * Passes the whole response to StyleDataActivity with a fixed title and closes this screen, so
     * going back from the result page does not return to the editor.
     */
    private void openResultPage(ResultFormData result) {
        if (result != null) {
            Intent intent = new Intent(this, StyleDataActivity.class);
            intent.putExtra("param_key_title", "评价报告发布成功");
            intent.putExtra("param_key_data", result);
            startActivity(intent);
            finish();
        }
    }

    private void showRetryDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setMessage("提交评价失败，是否重新提交？");
        // Retry restarts from uploadImages, recompressing and re-uploading every image before
        // posting again.
        builder.setPositiveButton(R.string.label_retry, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                uploadImages();
            }
        });
        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // The dialog is not cancelable, so the user must pick retry or cancel.
        builder.setCancelable(false);
        builder.show2();
    }

    private void uploadImages() {
        // Nothing is uploaded without an image; the submit button is disabled in that state
        // anyway.
        if (imagePaths == null || imagePaths.size() <= 0)
            return;

        if (uploader != null) {
            // Loading stays shown until the upload listener or the post callback hides it.
            showLoading(0);

            // Resolves the temp folder with 20 * 1024 * 1024 = 20,971,520 as the second argument
            // and creates the folder if it is missing.
            String tempPath = StoragePaths.resolvePath("/temp/", 20 * 1024 * 1024);
            File file = new File(tempPath);
            if (!file.exists()) {
                file.mkdirs();
            }

            ArrayList<String> tempFiles = new ArrayList<>();
            for (int i = 0; i < imagePaths.size(); i++) {
                String path = imagePaths.get(i);
                // Names use the current time in milliseconds and the image's index, so two images
                // compressed within the same millisecond still get their own target files.
                String target = tempPath + System.currentTimeMillis() + "_" + i + "_pic_thumbnail.jpg";
                // Images that fail to compress are left out, so the uploader may receive fewer
                // files than imagePaths holds, or none at all.
                boolean state = BitmapUtils.compressImageFile(path, target);
                if (state) {
                    tempFiles.add(target);
                }
            }
            // The upload result arrives in uploadListener.
            uploader.uploadPaths(tempFiles, true);
        }
    }

    /**
     * Bridges the uploader to the post: success hands the returned picture string to
     * submitEvaluation, and failure hides loading and offers a retry.
     */
    private ImageUploader.ImageUploadListener uploadListener =
            new ImageUploader.ImageUploadListener() {

                @Override
                public void onSuccess(String pictures) {
                    submitEvaluation(pictures);
                }

                @Override
                public void onFailure() {
                    hideLoading();
                    showRetryDialog();
                }
            };

    private boolean isJdPlatform() {
        return shopType == 1;
    }

    /**
     * Only onTextChanged acts, rechecking the submit state on every change.
     */
    class ContentTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSubmitState();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
