/*
 * Runs a share flow for one promotion card. showShare copies the share text and opens a bottom
 * dialog of channels. A channel click requires login, then downloads the card's images into a
 * cache folder on a background task. The paths pass through a Handler as messages 0 to 4: get or
 * reuse a coupon link, draw a QR card, capture it, add files to the gallery when needed, then hide
 * progress and hand the files to ShareUtil. Every later step reads the card fields that showShare
 * stores, so showShare must run first.
 */
package com.lorvotor.trial.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ClipboardUtil;
import com.solmevo.trial.util.FileUtil;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.QrCodeUtils;
import com.solmevo.trial.util.ScreenSize;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.BaseFragmentActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.coupous.CouponShare;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.download.MultipartBody;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.netprotocol.ChangeUrlData;
import com.lorvotor.trial.netprotocol.ResultData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm17;
import com.lorvotor.trial.util.cache.StoragePaths;
import com.lorvotor.trial.view.ShopNameTextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class ShareHelper2 {
    
    /** 分享到微信好友 */
    private static final int SHARE_WEIXIN = 1;
    /** 分享到微信朋友圈 */
    private static final int SHARE_WEIXIN_CIRCLE = 2;
    
    /** 分享到QQ好友 */
    private static final int SHARE_QQ = 0;
    /** 保存图片 */
    private static final int SHARE_SINA = 3;

    /**
     * Id of the shared entry, sent as id when updateShareCount reports a share.
     */
    private int orderId;
    /** 分享操作的分享总数文本框 */
    private TextView shareCountView;
    
    /** 文件临时缓存 */
    private String cacheDir = StoragePaths.resolvePath("/temp/", 20971520L);
    
    /** 显示分享对话框的activity */
    private Activity activity;
    /**
     * The channel dialog; showShareDialog replaces it, case 4 dismisses it, and only dismissDialog
     * clears the field.
     */
    private CustomAlertDialog shareDialog;
    
    /**
     * Used for the share-count report and the link request; updateShareCount skips when it is
     * null.
     */
    private DataPullover dataPullover;
    private ImageLoader imageLoader;
    /**
     * Passed with imageLoader to CouponShare.fillShareView and StyleHelper.loadImage.
     */
    protected BitmapCache styleLoader;
    
    
    public ShareHelper2(Activity activity, DataPullover dataPullover, ImageLoader imageLoader, 
            BitmapCache styleLoader) {
        this.activity = activity;
        this.dataPullover = dataPullover;
        this.imageLoader = imageLoader;
        this.styleLoader = styleLoader;
    }
    
    /**
     * Dismisses and forgets the channel dialog, so a second call does nothing.
     */
    public void dismissDialog() {
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
    }
    
    /** 复制文案并显示分享对话框 */
    public void showShare(final TextView shareCountView, StyleForm17.OneShareEntity entity, final View redContainer) {

        // The card state is stored before the checks below, so even an early return replaces what
        // the previous card left.
        this.shareCountView = shareCountView;
        
        orderId = entity.id;
        images = entity.imgs;
        coupon = entity.goodstyle;
        
        shareView = redContainer;
        
        if(activity == null) {
            return;
        }
        
        // No share text or no image list means no clipboard copy and no dialog.
        if(TextUtils.isEmpty(entity.shareDes) || images == null) {
            return;
        }
        
        // The dialog opens only when the copy succeeds.
        if(ClipboardUtil.copyToClipboard(entity.shareDes)) {
            ToastUtils.showTextWithGravity("文案已复制", Gravity.CENTER, 0);
            showShareDialog();
        }
    }
    
    private void showShareDialog() {
        
        // An open dialog is closed before a new one replaces it, so only one stays on screen.
        if(shareDialog != null) {
            shareDialog.dismiss();
        }
        
        shareDialog = new CustomAlertDialog.Builder(activity).create();
        shareDialog.setBottomAnchored(true);
        shareDialog.setCustomView(createShareView(activity));
        shareDialog.show();
    }
    
    
    /**
     * The card view that createShareBitmap fills and case 2 captures; showShare sets it from its
     * redContainer argument.
     */
    private View shareView;
    
    /** 分享渠道的点击 */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // The click is dropped unless AppUtils.isStatePair returns true for this view's hash
            // code and 1000.
            if (!AppUtils.isStatePair(arg0.hashCode(), 1000)) {
                return;
            }
            // Maps each channel view id to a share type; createShareView relabels the share_sina
            // entry as the save-picture button.
            switch (arg0.getId()) {
            case R.id.share_qq:
                shareAfterLogin(SHARE_QQ);
                break;
            case R.id.share_weixin:
                shareAfterLogin(SHARE_WEIXIN);
                break;
            case R.id.share_weixincircle:
                shareAfterLogin(SHARE_WEIXIN_CIRCLE);
                break;
            case R.id.share_sina:
                shareAfterLogin(SHARE_SINA);
                break;
                
             default:
                 break;
            }
        }
    };
    
    /** 分享功能组件 */
    private View createShareView(Activity context) {
        // Inflates the channel layout and turns the share_sina entry into a save-picture button by
        // swapping its image and text.
        View view = View.inflate(context, R.layout.dialog_share, null);
        
        view.findViewById(R.id.share_weixin).setOnClickListener(clickListener);
        view.findViewById(R.id.share_weixincircle).setOnClickListener(clickListener);
        view.findViewById(R.id.share_qq).setOnClickListener(clickListener);
        view.findViewById(R.id.share_sina).setOnClickListener(clickListener);
        ((ImageView) view.findViewById(R.id.share_sina_img)).setBackgroundResource(R.drawable.share_pic_selector);
        ((TextView) view.findViewById(R.id.share_sina_txt)).setText("保存图片");
        return view;
    }
    
    //===================================== 分享逻辑 ====================================//
    
    private ArrayList<StyleForm17.ImageEntity> images;
    /**
     * Coupon of the current card. The link, QR and card steps read it only after onImagesReady has
     * found it non-null with a Tag.
     */
    private StyleForm.CoupousEntity coupon;

    /**
     * Sharing starts only from LoginGuard's onLoggedIn; a cancelled login does nothing.
     */
    private void shareAfterLogin(final int type) {
        LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {

            @Override
            public void onLoggedIn() {
                shareImages(type);
            }

            @Override
            public void onLoginCancelled() {
            }
        });
    }
    
    /** 分享操作 */
    private void shareImages(final int type) {
        
        // An empty image list returns before the progress indicator is shown, so there is nothing
        // to hide.
        if(images == null || images.isEmpty()) {
            return;
        }
        
        showProgress();
        
        new AsyncTask<Void, Void, ArrayList<String>>() {
            

            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                
                ArrayList<String> shareImages = new ArrayList<String>();
                
                // Each image goes to its cache path. A valid cached file is reused; otherwise it
                // is downloaded and saved. Images that fail to save are left out of the list.
                for(StyleForm17.ImageEntity entity : images) {
                    
                    String url = entity.url;
                    String path = getImageCachePath(url);
                    if(FileUtil.isValidFile(path)) {
                        // Inserting at index 0 reverses the order: images A, B, C give paths [C,
                        // B, A], so the last path is the first image that was stored.
                        shareImages.add(0, path);
                        continue;
                    }
                    
                    // Downloads with -1 for both size arguments; the saved file is reused on later
                    // shares of the same URL.
                    Bitmap bitmap = AppUtils.downloadScaledBitmap(url, -1, -1);
                    if(FileUtil.saveBitmap(path, bitmap)) {
                        shareImages.add(0, path);
                    }
                    
                }
                
                return shareImages;
                
            }
            
            @Override
            protected void onPostExecute(ArrayList<String> result) {
                
                // Runs on the main thread after the downloads and chooses the next handler step.
                onImagesReady(result);
                
            }
            
            protected void onImagesReady(ArrayList<String> result) {
                
                // A coupon with a non-empty Tag and a goods_id other than "0" goes to message 0 to
                // get its link and QR card; anything else goes straight to message 3. Example: Tag
                // "x" with goods_id "0" takes message 3.
                boolean isfalse = coupon != null && !TextUtils.isEmpty(coupon.Tag) && !"0".equals(coupon.goods_id);
                
                if (isfalse) {
                    
                    Message message = new Message();
                    message.what = 0;
                    message.arg1 = type;
                    message.obj = result;
                    handler.sendMessage(message);
                    
                } else {
                    
                    Message message = new Message();
                    message.what = 3;
                    message.arg1 = type;
                    message.obj = result;
                    handler.sendMessage(message);
                    
                }
                
            }
            
        }.execute();
        
    }
    
    
    /** 调起相应的分享 */
    private void dispatchShare(int type, ArrayList<String> files) {
        
        // Empty lists stop here, after case 4 has already hidden the progress.
        if(files == null || files.isEmpty()) {
            return;
        }
        
        // 保存图片操作
        if(type == SHARE_SINA) {
            // For the save type, case 3 has already added the files to the gallery, so only a
            // toast is shown and the share count is not updated.
            ToastUtils.showTextWithGravity("图片已保存到相册", Gravity.CENTER, 0);
            return;
        }
        
        // One file uses the single-image call for the channel. Several files use the multi-image
        // call, except SHARE_WEIXIN_CIRCLE, which opens the showSaveDialog dialog after case 3 has
        // added the files to the gallery.
        if (files.size() == 1) {
            if (type == SHARE_QQ) {
                ShareUtil.shareImageToQQ(activity, files.get(0));
            } else if (type == SHARE_WEIXIN) {
                ShareUtil.shareImageToWeixin(activity, files.get(0));
            } else if (type == SHARE_WEIXIN_CIRCLE) {
                ShareUtil.shareImageToWeixinCircle(activity, files.get(0));
            }
        } else {
            if (type == SHARE_QQ) {
                ShareUtil.shareImagesToQQ(activity, files);
            } else if (type == SHARE_WEIXIN) {
                ShareUtil.shareImagesToWeixin(activity, files);
            } else if (type == SHARE_WEIXIN_CIRCLE) {
                showSaveDialog();
            }
        }
        
        // Reached for every share type except the save type.
        updateShareCount();
        
    }
    
    
    /** 获取图片缓存地址 */
    private String getImageCachePath(String imageUrl) {
        
        String path = null;
        
        // Creates the cache folder on demand. Paths are joined by string concatenation, so
        // cacheDir has to end with a separator.
        File folder = new File(cacheDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        
        // The file name is the md5 of the lowercased URL, so a URL always maps to the same file
        // and URLs that differ only in case share one. imageUrl must not be null.
        String name = AppUtils.md5(imageUrl.toLowerCase(Locale.getDefault()));
        path = cacheDir + name + ".jpg";
        
        return path;
    }
    
    /** 显示进度 */
    private void showProgress() {
        
        // Only BaseActivity and BaseFragmentActivity show a loading indicator; any other activity
        // shows none.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showLoading(0);
        } else if (activity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) activity).showLoading(0);
        }
    }
    
    /** 隐藏进度 */
    private void hideProgress() {
        
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideLoading();
        } else if (activity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) activity).hideLoading();
        }
        
    }
    
    /** 显示微信分享提示 */
    private void showSaveDialog() {
        
        final CustomAlertDialog dialog = new CustomAlertDialog.Builder(activity).create();
        dialog.setBottomAnchored(true);
        dialog.setCustomView(createWxCircleView(activity, dialog));
        dialog.show();
        
    }
    
    
    /** 微信朋友圈的提示信息 */
    private View createWxCircleView(Activity activity, final CustomAlertDialog dialog) {
        
        View contentView = View.inflate(activity, R.layout.dialog_wx_circle, null);
        
        View view = contentView.findViewById(R.id.qr_hint);
        // Same coupon test as onImagesReady, so the QR hint shows only for coupons that take the
        // link and QR path.
        boolean isfalse = coupon != null && !TextUtils.isEmpty(coupon.Tag) && !"0".equals(coupon.goods_id);
        view.setVisibility(isfalse ? View.VISIBLE : View.GONE);
        
        contentView.findViewById(R.id.btn_wx).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openWeixin();
            }

        });
        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        
        return contentView;
        
    }
    
    private void openWeixin() {
        if (activity == null) {
            return;
        }
        
        // A Handler created here binds to the calling thread's looper, so ShareUtil.openWeixin
        // runs in a later loop pass rather than inside the click.
        new Handler() {

            @Override
            public void handleMessage(Message msg) {
                ShareUtil.openWeixin(activity);
            }
            
        }.sendEmptyMessage(0);
    }
    
    
    /**
     * 更新分享统计
     */
    private void updateShareCount() {
        
        // Needs both the requester and a count view to report and show the result.
        if (dataPullover == null || shareCountView == null) {
            return;
        }
        
        // Reports the share for orderId to API_2021_URL; the URL is signed before sending.
        StringBuffer regularTable = new StringBuffer(ApiUrls.API_2021_URL).append("&id=").append(orderId);
        
        DataCallback<ResultData> callback = new DataCallback<ResultData>() {

            @Override
            public void onResult(ResultData t, DataPullover.PullOptions option) {
                
                if (shareCountView != null) {
                    // Only code 10000 with Status 1 updates the label: ShareNum 5 shows 分享5, and
                    // ShareNum 0 shows 分享 alone. Other replies leave the text as it was.
                    if (t != null && t.BaseStatusCode == 10000 && t.Status == 1) {
                        shareCountView.setText("分享" + (t.ShareNum > 0 ? t.ShareNum : ""));
                    } 
                }
                
            }
            
            // The int overload does nothing, so a failed request leaves the label unchanged.
            @Override
            public void onResult(int arg0, DataPullover.PullOptions pullOptions) {
            }
            
        };
        
        dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, regularTable.toString()), ResultData.class, null, null, callback, true);
        
    }
    
    //=============================== 分享生成 ==============================//
    
    private void createShareBitmap(String qrPath, ArrayList<String> imagePaths, int type) {
        
        try {
            
            // The link is read back from the CouponShare cache, where prepareShare found it or
            // fetchShareUrl stored it.
            String shareUrl = CouponShare.getCachedUrl(coupon.shop_type, coupon.goods_id, coupon.coupon_link);
            // qrPath is the last image path; its decoded bitmap goes to fillShareView together
            // with the new QR code.
            Bitmap qrBitmap = BitmapUtils.decodeScaledFile(qrPath);
            // A square QR code of 110 dp per side, converted to pixels.
            Bitmap shareQrBitmap = QrCodeUtils.createQrCode(shareUrl, AppUtils.dpToPx(110), AppUtils.dpToPx(110));
            
            // Without a QR code or a card view, the downloaded images are finished unchanged.
            if (shareQrBitmap == null || shareView == null) {

                postFinishMessage(imagePaths, type);
                
            } else {
                
                CouponShare.fillShareView(shareView, imageLoader, styleLoader, coupon, shareQrBitmap, qrBitmap);
                
                Message message = new Message();
                message.what = 2;
                message.arg1 = type;
                message.obj = imagePaths;
                // The capture in case 2 runs at least 500 ms after the view is filled, not in the
                // same pass.
                handler.sendMessageDelayed(message, 500);
                
            }
            
        } catch (Exception e) {
            // Any exception still posts message 3, so the flow reaches case 4 and hides the
            // progress.
            Logger.error(e);
            postFinishMessage(imagePaths, type);
        }
        
    }
    
    private void fillShareView(View view, Bitmap qrBitmap) {
        
        int width = view.getWidth();
        // Narrow means a laid-out width of at most 310 dp; a width of 0 before layout counts as
        // wide. Example: at 3 px per dp the limit is 930 px, so 900 px is narrow and 960 px is
        // not.
        boolean isNarrow = width > 0 && width <= AppUtils.dpToPx(310);
        
        ImageView imageView = (ImageView) view.findViewById(R.id.share_img);
        
        // The image spans the full width with a height equal to the screen width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenSize.getCurrent().width);
        imageView.setLayoutParams(layoutParams);
        
        ShopNameTextView titleView = (ShopNameTextView) view.findViewById(R.id.share_title);
        TextView priceView = (TextView) view.findViewById(R.id.share_price);
        LinearLayout couponPanel = (LinearLayout) view.findViewById(R.id.share_coupous_panel);
        TextView couponView = (TextView) view.findViewById(R.id.share_coupous);
        TextView realPriceView = (TextView) view.findViewById(R.id.share_realPrice);
        ImageView qrView = (ImageView) view.findViewById(R.id.share_qr);
        
        if(isNarrow) {
            // Narrow cards shrink the title and the three price texts to 12 dip.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            couponView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            realPriceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
        
        StyleHelper.loadImage(imageView, "coupousDetailImg", coupon.goods_thumbnail_url,
                0, imageLoader, styleLoader, null);

        titleView.appendShopIcon(coupon.goods_name, coupon.shop_type, coupon.isjdsale);
        priceView.setText("现价：¥" + StyleHelper.formatPrice(coupon.min_group_price));
        couponView.setText("券¥" + StyleHelper.formatPrice(coupon.coupon_discount));
        realPriceView.setText(StyleHelper.formatDiscountPrice(coupon.min_group_price, coupon.coupon_discount));
        
        // The panel is made INVISIBLE, keeping its space, only when has_coupon is false and
        // coupon_discount is 0 or less. Otherwise the current price is struck through.
        if (!coupon.has_coupon && coupon.coupon_discount <= 0) {
            couponPanel.setVisibility(View.INVISIBLE);
        } else {
            couponPanel.setVisibility(View.VISIBLE);
            priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
        
        qrView.setImageBitmap(qrBitmap);
        
    }
    
    
    private void prepareShare(ArrayList<String> imagePaths, int type) {
        
        // A cached link skips the network request.
        String shareUrl = CouponShare.getCachedUrl(coupon.shop_type, coupon.goods_id, coupon.coupon_link);
        if(!TextUtils.isEmpty(shareUrl)) {
            postShareMessage(shareUrl, imagePaths, type);
        } else {
            fetchShareUrl(imagePaths, type);
        }
        
    }
    
    private void fetchShareUrl(final ArrayList<String> imagePaths, final int type) {
        
        byte[] postBytes = null;
        
        try {
            
            // A null or empty coupon_link is sent as an empty string; otherwise it is encoded with
            // the one-argument URLEncoder.encode.
            String link = TextUtils.isEmpty(coupon.coupon_link) ? "" : URLEncoder.encode(coupon.coupon_link);
            MultipartBody.FormPart[] parts = {
                    new MultipartBody.FormPart("coupon_link", link) };
            postBytes = MultipartBody.buildBody(parts);
            
        } catch (Exception e) {
            // A failed body build leaves postBytes null, and the request is still sent.
            Logger.error(e);
        }

        try {
            
            StringBuffer regularTable = new StringBuffer(ApiUrls.API_2016_URL)
                    .append("&shoptype=").append(coupon.shop_type)
                    .append("&goods_id=").append(coupon.goods_id);
            
            DataCallback<ChangeUrlData> callback = new DataCallback<ChangeUrlData>() {

                @Override
                public void onResult(ChangeUrlData t, DataPullover.PullOptions option) {
                    // Only code 10000, Status 1 and a non-empty Url count. The Url is cached under
                    // this shop type, goods id and link, so later shares skip the request.
                    if(t != null && t.BaseStatusCode == 10000 && t.Status == 1 && !TextUtils.isEmpty(t.Url)) {
                        CouponShare.putCachedUrl(coupon.shop_type, coupon.goods_id, coupon.coupon_link, t.Url);
                        postShareMessage(t.Url, imagePaths, type);
                    } else {
                        postFinishMessage(imagePaths, type);
                    }
                }
                
                @Override
                public void onResult(int arg0, DataPullover.PullOptions pullOptions) {
                    // A failed request finishes with the plain downloaded images.
                    postFinishMessage(imagePaths, type);
                }
                
            };
            
            dataPullover.submitPost(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, regularTable.toString()), ChangeUrlData.class, null, null, callback, postBytes);
            
        } catch (Exception e) {
            // If building or submitting throws, the flow still finishes with the plain images.
            Logger.error(e);
            postFinishMessage(imagePaths, type);
        }
        
    }
    
    
    /**
     * url is not put into the message; createShareBitmap reads the link from the CouponShare cache
     * instead.
     */
    private void postShareMessage(String url, ArrayList<String> imagePaths, int type) {
        
        Message message = new Message();
        message.what = 1;
        message.arg1 = type;
        message.obj = imagePaths;
        handler.sendMessage(message);
        
    }
    
    /**
     * Message 3 is the shared exit of the link, QR and capture steps, and it leads on to case 4.
     */
    private void postFinishMessage(ArrayList<String> imagePaths, int type) {
        
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = type;
        msg.obj = imagePaths;
        handler.sendMessage(msg);
        
    }
    
    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds
     * ShareHelper2. The what codes are 0 link, 1 QR card, 2 capture, 3 gallery and 4 dispatch;
     * each message carries the share type in arg1 and the path list in obj.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            
            switch (message.what) {
            
            // 获取分享链接
            case 0: 
                
                if (message.obj == null) {
                    return;
                }
                @SuppressWarnings("unchecked")
                ArrayList<String> msgImagePaths = (ArrayList<String>) message.obj;

                int shareType = message.arg1;
                prepareShare(msgImagePaths, shareType);
                
                break;
                
            // 生成二维码并填充分享视图
            case 1:
                
                if (message.obj == null) {
                    return;
                }
                @SuppressWarnings("unchecked")
                ArrayList<String> msgPaths = (ArrayList<String>) message.obj;

                int shareType1 = message.arg1;

                if (msgPaths.isEmpty()) {
                    postFinishMessage(msgPaths, shareType1);
                } else {
                    // The last path is the first stored image and becomes the source bitmap for
                    // the card.
                    String path = msgPaths.get(msgPaths.size() - 1);
                    createShareBitmap(path, msgPaths, shareType1);
                }
                
                break;
                
            // 保存分享视图截图
            case 2:    
                
                if (message.obj == null) {
                    return;
                }
                @SuppressWarnings("unchecked")
                ArrayList<String> shareImages = (ArrayList<String>) message.obj;

                int showType = message.arg1;

                if (!shareImages.isEmpty()) {
                    int index = shareImages.size() - 1;
                    // Captures the filled card and saves it as oneshare.jpg, reusing that name on
                    // every share, in place of the last path. If saving fails, the list keeps the
                    // original image. Example: [C, B, A] becomes [C, B, oneshare.jpg].
                    Bitmap bitmap = AppUtils.captureView(shareView);
                    String path = cacheDir + "oneshare.jpg";
                    if (FileUtil.saveBitmap(path, bitmap)) {
                        shareImages.remove(index);
                        shareImages.add(index, path);
                    }
                }
                postFinishMessage(shareImages, showType);
                
                break;
                
            // 按需将图片添加到系统相册
            case 3:
                
                if (message.obj == null) {
                    return;
                }
                @SuppressWarnings("unchecked")
                ArrayList<String> finishImages = (ArrayList<String>) message.obj;

                int finishType = message.arg1;
                
                // 保存图片或朋友圈多图分享时将图片添加到相册
                if(finishType == SHARE_SINA || (finishType == SHARE_WEIXIN_CIRCLE && finishImages.size() > 1)) {
                    for(String path : finishImages) {
                        FileUtil.addToGallery(activity, path);
                    }
                }
                
                Message finishMessage = new Message();
                finishMessage.what = 4;
                finishMessage.arg1 = finishType;
                finishMessage.obj = finishImages;
                
                // Sent back to this same handler, so dispatch runs in a later message pass.
                sendMessage(finishMessage);
                
                break;
            
            // 调起相应的分享界面
            case 4:
                
                if (message.obj == null) {
                    return;
                }
                @SuppressWarnings("unchecked")
                ArrayList<String> finalImages = (ArrayList<String>) message.obj;

                int finalType = message.arg1;

                // Progress is hidden before dispatch, including when the list is empty.
                hideProgress();

                dispatchShare(finalType, finalImages);

                // The channel dialog is dismissed but the field is not cleared; showShareDialog or
                // dismissDialog replaces or clears it later.
                if (shareDialog != null) {
                    shareDialog.dismiss();
                }
                
                break;
                
            default:
                super.handleMessage(message);
            }
            
        }
    };
    
}
