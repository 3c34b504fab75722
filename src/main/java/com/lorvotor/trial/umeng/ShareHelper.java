/*
 * Drives a social share through the Umeng share SDK for one activity. The caller sets a ShareData
 * and calls share(), which takes the platform code from it. For the five known codes, prepareImage
 * gets a bitmap from a URL, a byte array or a drawable resource. Each step posts a message to a
 * Handler bound to the thread that built this helper, so showing the loader, sharing and hiding
 * the loader run in that order on that thread. The fields shareData, shareImage, thumbImage and
 * currentPlatform carry state between steps, and performShare reports the outcome through toasts.
 */
package com.lorvotor.trial.umeng;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.StyleZoneManager;
import com.solmevo.trial.util.ClipboardUtil;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class ShareHelper {
	
	public static final int MSG_SHOW_LOADING = 0;
	public static final int MSG_HIDE_LOADING = 1;
	public static final int MSG_SHARE = 2;
	
	/**
	 * Platform codes 1 and 2 have no constant. getShareMedia maps them to WeChat Moments and
	 * WeChat chat.
	 */
	public static final int PLATFORM_SINA = 3;
	public static final int PLATFORM_QQ = 4;
	public static final int PLATFORM_QZONE = 5;
	
	public static final int TYPE_WEB = 1;
	public static final int TYPE_IMAGE = 2;
	
	/**
	 * Compared against Bitmap.getByteCount, so this limit applies to decoded pixel memory, not to
	 * the size of a compressed file.
	 */
	private final int MAX_IMAGE_BYTES = 32768; // 超过该字节数时缩小图片
	private final static int THUMB_WIDTH = 120;
	private final static int THUMB_HEIGHT = 160;
	
	private Activity activity;
	private int currentPlatform = 0;
	private Bitmap shareImage;
	private Bitmap thumbImage;
	private ImageLoader imageLoader;
	private ShareData shareData;
	private UMShareListener shareListener = new UMShareListener() {
		
		@Override
		public void onStart(SHARE_MEDIA share_media) {
			
		}
		
		@Override
		public void onResult(SHARE_MEDIA share_media) {
			// When clipboard text was supplied, performShare has already copied it. In that case a
			// centered text toast replaces the plain success message.
			if (shareData != null && !TextUtils.isEmpty(shareData.clipboardText)) {
				ToastUtils.showTextWithGravity("文案已复制到粘贴板", Gravity.CENTER, 0);					
			} else {
				ToastUtils.showShortResource(R.string.share_success);
			}
		}
		
		@Override
		public void onError(SHARE_MEDIA share_media, Throwable throwable) {
			ToastUtils.showShortResource(R.string.share_fail);
		}
		
		@Override
		public void onCancel(SHARE_MEDIA share_media) {
			ToastUtils.showShortResource(R.string.share_cancel);
		}
	};
	/**
	 * new Handler() binds to the constructing thread's looper. The image loader callback hands the
	 * share back through MSG_SHARE whatever thread that callback runs on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_LOADING:
				setLoadingVisible(true);
				break;
			case MSG_HIDE_LOADING:
				setLoadingVisible(false);
				break;
			case MSG_SHARE:
				// Reads the field, not a message argument. A setShareData call between posting and
				// handling changes what is shared.
				performShare(shareData);
				break;
			}
		}
	};

	public ShareHelper(Activity activity) {
		this.activity = activity;
	}
	
	public void share() {
		if (shareData == null) {
			return;
		}
		// Any value set through setPlatform is replaced here by the code carried in ShareData.
		currentPlatform = shareData.sharePlatform;
		
		// Unknown codes, including the default 0, end here with no share and no loading indicator.
		switch (currentPlatform) {
			case 1:
			case 2:
			case PLATFORM_SINA:
			case PLATFORM_QQ:
			case PLATFORM_QZONE:
				prepareImage(shareData);
				break;
			default:
				break;
		}
	}
	
	private void prepareImage(ShareData shareData) {
		if (shareData == null) {
			return;
		}
		// The loader is shown before the image work. Each branch below posts MSG_SHARE, directly
		// or from the loader callback, and performShare then posts the hide message.
		handler.sendEmptyMessage(MSG_SHOW_LOADING);
		
		// Branch order sets precedence. A URL is used only when there are no bytes, and bytes only
		// when there is no URL. The resource id is tried when neither case holds, for example when
		// both bytes and a URL are set.
		if (shareData.shareImageByte == null && !TextUtils.isEmpty(shareData.shareImageUrl)) {
			if (imageLoader == null) {
				imageLoader = new ImageLoader();
			}
			imageLoader.loadImage(null, shareData.shareImageUrl, 0, new ImageLoader.LoadCallback() {
				@Override
				public void onLoaded(int w, Drawable d, String url) {
					// The loaded image is reduced by scaleBitmap, and that one bitmap serves as
					// both image and thumbnail.
					shareImage = scaleBitmap(BitmapUtils.getBitmapFromDrawable(d), THUMB_WIDTH, THUMB_HEIGHT);
					thumbImage = shareImage;
					handler.sendEmptyMessage(MSG_SHARE);
				}
			});				
		} else if (shareData.shareImageByte != null && TextUtils.isEmpty(shareData.shareImageUrl)) {
			// Bytes are decoded at full size for the image; only the thumbnail is reduced. If
			// decoding yields null, scaleBitmap returns the app icon for the thumbnail.
			shareImage = BitmapFactory.decodeByteArray(shareData.shareImageByte, 0, shareData.shareImageByte.length);
			thumbImage = scaleBitmap(shareImage, THUMB_WIDTH, THUMB_HEIGHT);
			handler.sendEmptyMessage(MSG_SHARE);
		} else if (shareData.shareImageResId > 0) {
			if (activity != null) {
				shareImage = BitmapUtils.getBitmapFromDrawable(activity.getResources().getDrawable(
						shareData.shareImageResId));
				thumbImage = shareImage;
			}
			handler.sendEmptyMessage(MSG_SHARE);
		} else {
			// No image source means shareImage and thumbImage keep whatever an earlier share on
			// this helper left in them.
			handler.sendEmptyMessage(MSG_SHARE);
		}
	}
	
	private void performShare(ShareData shareData) {
		if (shareData != null) {
			ShareAction shareAction = null;
			
			// Sina always gets the text-and-web action, whatever shareType says. Other platforms
			// choose by shareType, and an unknown type builds nothing, so only the loader is
			// hidden.
			if (currentPlatform == PLATFORM_SINA) {
				shareAction = buildShareAction(shareData, getShareMedia(currentPlatform));
			} else if (shareData.shareType == TYPE_IMAGE) {
				shareAction = buildImageAction(shareData, getShareMedia(currentPlatform));
			} else if (shareData.shareType == TYPE_WEB) {
				shareAction = buildShareAction(shareData, getShareMedia(currentPlatform));
			}
			if (shareAction != null) {
				shareAction.setCallback(shareListener);
				shareAction.share();

				// Copied only when an action was built, right after its share call.
				if (!TextUtils.isEmpty(shareData.clipboardText)) {
					ClipboardUtil.copyToClipboard(shareData.clipboardText);
				}				
			}
			handler.sendEmptyMessage(MSG_HIDE_LOADING);
		}
	}
	
	/**
	 * Adds text, an image with its thumbnail, and a web link. When both exist, the image goes in
	 * as direct media and also as the web card's thumbnail. Recycled bitmaps are skipped because
	 * they can no longer be drawn.
	 */
	private ShareAction buildShareAction(ShareData shareData, SHARE_MEDIA shareMedia) {
		ShareAction shareAction = new ShareAction(activity);
		shareAction.setPlatform(shareMedia);
		if (!TextUtils.isEmpty(shareData.shareContent)) {
			shareAction.withText(shareData.shareContent);
		}
		if (shareImage != null && !shareImage.isRecycled()) {
			UMImage imageForWeiXin = new UMImage(activity, shareImage);
			imageForWeiXin.setThumb(new UMImage(activity, thumbImage));
			shareAction.withMedia(imageForWeiXin);
		}
		if (!TextUtils.isEmpty(shareData.shareTargetUrl)) {
			UMWeb web = new UMWeb(shareData.shareTargetUrl);
			if (!TextUtils.isEmpty(shareData.shareTitle)) {
				web.setTitle(shareData.shareTitle);
			}
			if (!TextUtils.isEmpty(shareData.shareContent)) {
				web.setDescription(shareData.shareContent);
			}
			if (shareImage != null && !shareImage.isRecycled()) {
				UMImage imageForWeiXin = new UMImage(activity, shareImage);
				imageForWeiXin.setThumb(new UMImage(activity, thumbImage));
				web.setThumb(imageForWeiXin);
			}
			shareAction.withMedia(web);
		}
		return  shareAction;
	}
	
	/**
	 * Builds an image-only action. Text and link in ShareData are ignored, and with no usable
	 * bitmap the action carries no media.
	 */
	private ShareAction buildImageAction(ShareData shareData, SHARE_MEDIA shareMedia) {
		ShareAction shareAction = new ShareAction(activity);
		shareAction.setPlatform(shareMedia);
		if (shareImage != null && !shareImage.isRecycled()) {
			UMImage imageForWeiXin = new UMImage(activity, shareImage);
			imageForWeiXin.setThumb(new UMImage(activity, thumbImage));
			shareAction.withMedia(imageForWeiXin);
		}
		return  shareAction;
	}
	
	public void setShareData(ShareData data) {
		shareData = data;
	}
	
	/**
	 * share() overwrites this with ShareData.sharePlatform before the value is read.
	 */
	public void setPlatform(int platform) {
		currentPlatform = platform;
	}

	private String appendSourceParam(String url, SHARE_MEDIA shareMedia) {
		StringBuilder builder = new StringBuilder();
		if (TextUtils.isEmpty(url) || shareMedia == null) {
			return builder.toString();
		}
		builder.append(url);
		if (SHARE_MEDIA.QQ == shareMedia) {
			builder.append("&source=QQ");
		} else if (SHARE_MEDIA.QZONE == shareMedia) {
			builder.append("&source=QZone");
		} else if (SHARE_MEDIA.SINA == shareMedia) {
			builder.append("&source=WeiBo");
		} else if (SHARE_MEDIA.WEIXIN == shareMedia) {
			builder.append("&source=WeChat");
		} else if (SHARE_MEDIA.WEIXIN_CIRCLE == shareMedia) {
			builder.append("&source=WeChatFriends");
		}
		return builder.toString();
	}
	
	/**
	 * The activity's onActivityResult must forward here so the share SDK receives results from
	 * shares that went through another app.
	 */
	public void onActivityResult2(int requestCode, int resultCode, Intent data) {
		if (activity != null) {
			UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private Bitmap scaleBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
		if (bitmap != null) {
			Bitmap copy = bitmap.copy(Bitmap.Config.RGB_565, true);
			// Above the limit, both sides are divided by the square root of the byte ratio, so the
			// pixel count drops by that ratio. Example: a 400x400 ARGB_8888 bitmap has 640000
			// bytes; the ratio is 19.53 and its root about 4.42, giving 90x90. On OutOfMemoryError
			// the unscaled RGB_565 copy is returned.
			if (bitmap.getByteCount() > MAX_IMAGE_BYTES) {
				try {
					double ratio = 1.0 * bitmap.getByteCount() / MAX_IMAGE_BYTES;
					double sqrtResult = Math.sqrt(ratio);
					int newWidth = (int) (bitmap.getWidth() / sqrtResult);
					int newHeight = (int) (bitmap.getHeight() / sqrtResult);
					Logger.error("Bitmap.createScaledBitmap old width " + bitmap.getWidth() 
							+ " old height " + bitmap.getHeight() + "new width " + newWidth 
							+ " new height " + newHeight);
					copy = Bitmap.createScaledBitmap(copy, newWidth, newHeight, true);
				} catch (OutOfMemoryError e) {
					Logger.error(e);
				}
			}
			return copy;
		} else if (activity != null) {
			return BitmapUtils.getBitmapFromDrawable(activity.getResources().getDrawable(R.drawable.icon));
		} else {
			return null;
		}
	}
	
	/**
	 * Only a BaseActivity has a loading indicator. Other activities share without one.
	 */
	private void setLoadingVisible(boolean visible) {
		if (activity != null && activity instanceof BaseActivity) {
			if (visible) {
				((BaseActivity) activity).showLoading(0);
			} else {
				((BaseActivity) activity).hideLoading();
			}
		}
	}
	
	public static class ShareData implements Serializable {
		private static final long serialVersionUID = 1L;
		public String clipboardText;
		public String shareTargetUrl;
		public String shareTitle;
		public String shareContent;
		public String shareImageUrl;
		public int shareImageResId;
		public byte[] shareImageByte;
		/**
		 * 0 matches no case in share(), so data left at this default is never shared.
		 */
		public int sharePlatform = 0;
		public int shareType; // 1. 网页分享 2. 图片分享
		
		public void setShareImageByte(Bitmap bitmap) {
			if (bitmap != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
				// PNG is lossless, so prepareImage decodes the same pixels back. A null bitmap
				// leaves any earlier bytes in place.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				shareImageByte = baos.toByteArray();
			}
		}
	}
	
	public static void attachShareData(Activity activity, ShareData data) {
		if (activity != null) {
			// BaseActivity is checked first, so if HomeActivity is also a BaseActivity, the first
			// branch handles it. Any other activity type does nothing.
			if (activity instanceof BaseActivity) {
				((BaseActivity) activity).showShare(data);
			} else if (activity instanceof HomeActivity) {
				((HomeActivity) activity).showShare(data);
			}
		}
	}
	
	public static ShareData createShareData(int platform) {
		// Builds the invite web share with the current invitation code in its text. It sets no
		// bytes and no image URL, so prepareImage falls through to the app icon resource.
		ShareData data = new ShareData();
		data.shareType = TYPE_WEB;
		data.sharePlatform = platform;
		data.shareTitle = "这是一个你从未有过的赚钱体验，购物不花钱还能赚佣金";
		data.shareContent = "进入app后，填写邀请码:" + SessionManager.getInvitationCode();
		data.shareTargetUrl = StyleZoneManager.getInviteShareUrl();
		data.shareImageResId = R.drawable.icon;
		return data;
	}
	
	/**
	 * Unknown codes map to QQ.
	 */
	private SHARE_MEDIA getShareMedia(int platform) {
		switch (platform) {
		case 1:
			return SHARE_MEDIA.WEIXIN_CIRCLE;
		case 2:
			return SHARE_MEDIA.WEIXIN;
		case PLATFORM_SINA:
			return SHARE_MEDIA.SINA;
		case PLATFORM_QQ:
			return SHARE_MEDIA.QQ;
		case PLATFORM_QZONE:
			return SHARE_MEDIA.QZONE;
		default:
			return SHARE_MEDIA.QQ;
		}
	}
	
}
