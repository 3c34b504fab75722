/*
 * A vertical LinearLayout holding one full-size ImageView that shows a user avatar as the image's
 * background. Avatars are scaled to the size of the avater_bg resource and cropped to a circle.
 * loadAvatar first looks in the BitmapCache under the key path plus URL; on a miss it asks the
 * ImageLoader. The loader's callback scales, crops, caches and shows the result, then notifies the
 * download listener. currentAvatarKey makes sure only the latest request changes what is shown.
 * The cache and loader must be set before loading, or no image is fetched.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.bitmap.SafeBitmapDrawable;
import com.lorvotor.trial.pullover.ImageLoader;
import com.solmevo.trial.util.ScreenSize;

public class StyleAvatarView extends LinearLayout {
	// 头像ImageView
	private ImageView avatarImage;
	// 头像图片size
	private ScreenSize avatarSize;
	private BitmapCache drawableCache;
	private ImageLoader pulloverLoader;
	private ImgDownLoadListener downloadListener;
	// 为true时，设置头像后将控件设为可见
	private boolean needSetBgShow;
	// 当前请求的头像缓存key
	private String currentAvatarKey;
	public StyleAvatarView(Context context) {
		this(context, null);
	}

	public StyleAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOrientation(LinearLayout.VERTICAL);
		super.setGravity(Gravity.CENTER);
		super.setBackgroundResource(R.drawable.avater_bg);
		initAvatarSize();
		initAvatarImage();
	}

	// 获取默认头像尺寸
	private void initAvatarSize() {
		// The background resource's dimensions set the target size for every scaled and cropped
		// avatar.
		avatarSize = BitmapUtils.getResourceSize(R.drawable.avater_bg);
	}

	// 初始化头像
	private void initAvatarImage() {
		avatarImage = new ImageView(this.getContext());
		avatarImage.setScaleType(ImageView.ScaleType.FIT_XY);
		setDefaultAvatar();
		LinearLayout.LayoutParams layoutParams = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		addView(avatarImage, layoutParams);
	}

	/**
	 * 设置头像缓存
	 * @param drawableObserver
     */
	public void setDrawableObserver(BitmapCache drawableObserver) {
		this.drawableCache = drawableObserver;
	}

	/**
	 * 图片下载工具类
	 * @param drawablePullover
     */
	public void setDrawablePullover(ImageLoader drawablePullover) {
		this.pulloverLoader = drawablePullover;
	}

	/**
	 * @param avatarImgUrl
	 */
	public void setAvatarUrl(String avatarImgUrl) {
		loadAvatar(avatarImgUrl, "");
	}

	/**
	 * 先从缓存读取头像，没有时再下载
	 */
	public void loadAvatar(final String originalAvatarImgUrl, final String drawableCachePath) {
		// Recorded before any lookup so the most recent call wins. An empty URL sets null, so no
		// pending callback will match.
		currentAvatarKey = TextUtils.isEmpty(originalAvatarImgUrl) ? null : drawableCachePath + originalAvatarImgUrl;
		if (!TextUtils.isEmpty(originalAvatarImgUrl)) {
			// Example: path "a/" and URL "x.png" give "a/x.png", used both for the cache lookup
			// and for the later store.
			final String avatarImgUrl = drawableCachePath + originalAvatarImgUrl;
			boolean needDownload = true;
			if (this.drawableCache != null) {
				Drawable d = drawableCache.get(avatarImgUrl);
				if (!BitmapUtils.isDrawableEmpty(d)) {
					setAvatarDrawable(d);
					needDownload = false;
				}
			}
			// A download happens only on a cache miss, or when no cache is set.
			if (needDownload && this.pulloverLoader != null) {
				pulloverLoader.loadImage(drawableCachePath, originalAvatarImgUrl, 0,
						new ImageLoader.LoadCallback() {
							@Override
							public void onLoaded(int result, Drawable drawable, String imageUrl) {
								if (!BitmapUtils.isDrawableEmpty(drawable)) {
									// Results that are not BitmapDrawables are dropped: they are
									// not shown, cached or reported.
									if (drawable instanceof BitmapDrawable
											&& StyleAvatarView.this.avatarSize != null
											&& StyleAvatarView.this.avatarImage != null) {
										BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
										Bitmap bt = Bitmap.createScaledBitmap(
												bitmapDrawable.getBitmap(), avatarSize.width,
												avatarSize.height, true);
										Bitmap drawableBitmap = BitmapUtils.cropToCircle(bt, avatarSize.width, avatarSize.height);
										SafeBitmapDrawable bitmapDrawableCopy = new SafeBitmapDrawable(
												drawableBitmap);
										// A late result for an older request is still cached but
										// not shown.
										if (avatarImgUrl.equals(currentAvatarKey)) {
											setAvatarDrawable(bitmapDrawableCopy);
										}
										if (drawableCache != null && !TextUtils.isEmpty(originalAvatarImgUrl)) {
											drawableCache.put(avatarImgUrl,
													bitmapDrawableCopy);
										}
										if (downloadListener != null) {
											// The listener gets the downloaded drawable, not the
											// scaled and cropped copy.
											downloadListener
													.onImageDownloaded(drawable);
										}
									}
								}
							}
						});
			}
		}
	}

	public void setDefaultAvatar() {
		setAvatarResource(R.drawable.default_avatar);
	}

	public void setAvatarResource(int resId) {
		// Resource IDs of zero or below are ignored.
		if (resId > 0) {
			this.avatarImage.setBackgroundResource(resId);
			if(needSetBgShow){
				setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * 直接设置drawable
	 * @param drawable
     */
	public void setAvatarDrawable(Drawable drawable) {
		// The avatar is the ImageView's background, so an image set through showSelectorImage or
		// setAvatarSelector draws on top of it.
		this.avatarImage.setBackgroundDrawable(drawable);
		if(needSetBgShow){
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置Avatar图片
	 */
	public void setAvatarBitmap(Bitmap bitmap) {
		// Null or recycled bitmaps are ignored and the current avatar stays.
		if (null != bitmap && !bitmap.isRecycled()) {
			bitmap = Bitmap.createScaledBitmap(bitmap, avatarSize.width,
					avatarSize.height, true);
			bitmap = BitmapUtils.cropToCircle(bitmap, avatarSize.width, avatarSize.height);
			SafeBitmapDrawable bitmapDrawable = new SafeBitmapDrawable(bitmap);
			setAvatarDrawable(bitmapDrawable);
		}
	}


	public void setOnAvatarClickListener(OnClickListener listener) {
		avatarImage.setOnClickListener(listener);
	}

	public void showSelectorImage(){
		this.avatarImage.setImageResource(R.drawable.btn_avatar_selector);
	}

	public void setAvatarSelector(Drawable drawable){
		this.avatarImage.setImageDrawable(drawable);
	}

	public ImageView getAvatar() {
		return avatarImage;
	}

	public void setAvatarPad(int pad) {
		// Equal padding on all sides insets the avatar inside the layout's background frame.
		super.setPadding(pad, pad, pad, pad);
		invalidate();
	}

	public interface ImgDownLoadListener{
		void onImageDownloaded(Drawable drawable);
	}

	public void setImgDownLoadListener(ImgDownLoadListener listener){
		this.downloadListener=listener;
	}

	public void setNeedSetBgShow(boolean needSetBgShow) {
		this.needSetBgShow = needSetBgShow;
	}
}
