/*
 * Turns a coupon entity into either a shareable image or an opened goods page, and only after
 * login. startShare asks LoginGuard for a login. dispatchShare then reuses a cached share URL, or
 * requestShareUrl posts a signed request and caches the URL it returns before handing it to
 * routeShareUrl. For TYPE_SHARE, the URL becomes a QR code drawn into the caller's layout; the
 * layout is captured after a delay and passed to the hosting activity's share methods. For
 * TYPE_OPEN_APP, the URL goes to KeplerHelper.openJdPage. A loading indicator is shown first and
 * is hidden by the failure paths, the delayed share handler or the open-page status callback.
 */
package com.lorvotor.trial.coupous;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kepler.jd.Listener.OpenAppAction;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.BaseFragmentActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.download.MultipartBody;
import com.lorvotor.trial.kepler.KeplerHelper;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.netprotocol.ChangeUrlData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.share.SharePanel;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.umeng.ShareHelper.ShareData;
import com.lorvotor.trial.view.ShopNameTextView;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.QrCodeUtils;
import com.solmevo.trial.util.ScreenSize;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CouponShare {
	/**
	 * Only these two values are acted on by dispatchShare and routeShareUrl.
	 */
	public static final int TYPE_SHARE = 0;
	public static final int TYPE_OPEN_APP = 1;

	/**
	 * Entry point; a null activity or entity returns silently. The work runs only from the login
	 * callback, so nothing is requested until the user is logged in. view is the layout that is
	 * filled and captured for TYPE_SHARE, and showDialog matters only for TYPE_SHARE without a
	 * cached URL.
	 */
	public static void startShare(final Activity activity, final DataPullover pullover, final ImageLoader imageLoader, final BitmapCache bitmapCache,
								  final StyleForm.CoupousEntity entity, final int type, final View view, final boolean showDialog) {
		if (activity == null || entity == null) {
			return;
		}

		LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
			@Override
			public void onLoggedIn() {
				dispatchShare(activity, pullover, imageLoader, bitmapCache, entity, type, view, showDialog);
			}

			@Override
			public void onLoginCancelled() {
				// nothing , not login , do not share
			}
		});
	}

	private static void dispatchShare(final Activity activity, final DataPullover pullover, final ImageLoader imageLoader, final BitmapCache bitmapCache,
									  final StyleForm.CoupousEntity entity, final int type, final View view, boolean showDialog) {
		// A cache hit skips both the platform dialog and the network request. It passes -1, so
		// showShareImage uses the general share entry instead of a chosen platform.
		String shareUrl = getCachedUrl(entity.shop_type, entity.goods_id, entity.coupon_link);
		if (!TextUtils.isEmpty(shareUrl)) {
			showLoading(activity);
			routeShareUrl(activity, pullover, imageLoader, bitmapCache, entity, type, shareUrl, view, -1);
			return;
		}

		// Without a cached URL, TYPE_SHARE with showDialog first lets the user pick a platform,
		// and that choice is carried into requestShareUrl; otherwise the URL is requested straight
		// away with -1.
		if (type == CouponShare.TYPE_SHARE) {
			if (showDialog) {
				showShareDialog2(activity, pullover, imageLoader, bitmapCache, entity, type, view);
			} else {
				requestShareUrl(activity, pullover, imageLoader, bitmapCache, entity, type, view, -1);
			}
		} else if (type == CouponShare.TYPE_OPEN_APP) {
			requestShareUrl(activity, pullover, imageLoader, bitmapCache, entity, type, view, -1);
		}
	}

	/**
	 * sharePlatform is passed unchanged to routeShareUrl, and -1 means no preset platform. A null
	 * pullover goes straight to onShareFailed, which only hides the loading.
	 */
	public static void requestShareUrl(final Activity activity, final DataPullover pullover, final ImageLoader imageLoader, final BitmapCache bitmapCache,
									   final StyleForm.CoupousEntity entity, final int type, final View fragmentView, final int sharePlatform) {
		if (pullover != null) {
			showLoading(activity);
			//generate url
			byte[] formDatas = null;
			try {
				// The coupon link travels URL-encoded in a multipart form field, empty when the
				// entity has none; a build failure is logged and hides the loading.
				formDatas = MultipartBody.buildBody(new MultipartBody.FormPart[]{new MultipartBody.FormPart("coupon_link", TextUtils.isEmpty(entity.coupon_link) ? "" : URLEncoder.encode(entity.coupon_link))});
			} catch (Exception e) {
				Logger.error(e);
				onShareFailed(activity, type);
			}

			// Shop type and goods id go in the query string, and signUrl is applied to the fully
			// assembled query.
			String bodyUrl = new StringBuffer(ApiUrls.API_2016_URL).append("&shoptype=").append(entity.shop_type).append("&goods_id=")
					.append(entity.goods_id).toString();
			bodyUrl = UrlUtils.signUrl(bodyUrl);

			pullover.submitPost(DataPullover.Protocol.ACT, bodyUrl, ChangeUrlData.class, null, null, new DataCallback<ChangeUrlData>() {
				@Override
				public void onResult(ChangeUrlData object, DataPullover.PullOptions options) {
					// Success needs a parsed object, BaseStatusCode 10000, Status 1 and a
					// non-empty Url; anything else, like the error-code callback, only hides the
					// loading. The URL is cached before routing, so a later share of the same
					// goods and coupon link skips this request.
					if (object != null && object.BaseStatusCode == 10000 && object.Status == 1 && !TextUtils.isEmpty(object.Url)) {
						CouponShare.putCachedUrl(entity.shop_type, entity.goods_id, entity.coupon_link, object.Url);//cache the url
						CouponShare.routeShareUrl(activity, pullover, imageLoader, bitmapCache, entity, type, object.Url, fragmentView, sharePlatform);
                    } else {
                        CouponShare.onShareFailed(activity, type);
                    }
                }

				@Override
				public void onResult(int errcode, DataPullover.PullOptions options) {
					CouponShare.onShareFailed(activity, type);
				}
			}, formDatas);
		} else {
			onShareFailed(activity, type);
		}
	}

	private static void routeShareUrl(final Activity activity, final DataPullover pullover, final ImageLoader imageLoader, final BitmapCache bitmapCache,
                                      final StyleForm.CoupousEntity entity, final int type, final String shareUrl, final View fragmentView, int sharePlatform) {
        if (type == CouponShare.TYPE_SHARE) {
            showShareImage(activity, pullover, imageLoader, bitmapCache, entity, shareUrl, fragmentView, sharePlatform);
        } else if (type == CouponShare.TYPE_OPEN_APP) {
            openJdApp(activity, shareUrl);
        }
    }

	private static void onShareFailed(Activity activity, int type) {
        dismissLoading(activity);
    }

    /**
     * The loading indicator is hidden only when the SDK reports a status; the hide is posted to
     * the activity's main looper because the callback is not guaranteed to arrive on the UI
     * thread.
     */
    private static void openJdApp(final Activity activity, String shareUrl) {
		KeplerHelper.openJdPage(activity, shareUrl, new OpenAppAction() {
            @Override
            public void onStatus(int i) {
                Handler handler = new Handler(activity.getMainLooper());
				handler.post(new Runnable() {
                    @Override
                    public void run() {
						dismissLoading(activity);
                    }
                });
			}
		});
	}

	/**
	 * Builds a 110dp square QR code from the URL and fills it, with the goods details, into
	 * fragmentView. A null view or QR bitmap, or any exception, shows a short centered failure
	 * toast and hides the loading.
	 */
	private static void showShareImage(final Activity activity, final DataPullover pullover, final ImageLoader imageLoader, final BitmapCache bitmapCache,
									   final StyleForm.CoupousEntity entity, final String shareUrl, final View fragmentView, final int sharePlatform) {
		try {
			final Bitmap shareQrBmp = QrCodeUtils.createQrCode(shareUrl, AppUtils.dpToPx(110f), AppUtils.dpToPx(110f));
			if (shareQrBmp != null && fragmentView != null) {
				CouponShare.fillShareView(fragmentView, imageLoader, bitmapCache, entity, shareQrBmp, null);
				// The capture is deferred 500 ms on the main looper, giving the thumbnail
				// requested in fillShareView and the updated layout time to appear before
				// buildShareData snapshots the view. A non-negative sharePlatform targets that
				// platform directly; -1 opens the host's general share.
				Handler handler = new Handler(activity.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						ShareData shareData = CouponShare.buildShareData(fragmentView, entity, shareUrl);
						if (sharePlatform >= 0) {
							presentShareDataAt(activity, shareData, sharePlatform);
						} else {
							presentShareData(activity, shareData);
						}
						dismissLoading(activity);
					}
				};
				handler.sendEmptyMessageDelayed(0, 500);
			} else {
				ToastUtils.showTextWithGravity("分享失败", Gravity.CENTER, Toast.LENGTH_SHORT);
				dismissLoading(activity);
			}
		} catch (Exception e) {
			Logger.error(e);
			ToastUtils.showTextWithGravity("分享失败", Gravity.CENTER, Toast.LENGTH_SHORT);
			dismissLoading(activity);
		}
	}

	/**
	 * Snapshots the filled layout as the share image (shareType 2, platform 0, empty content), and
	 * puts the text from buildShareText in clipboardText. The captured bitmap is recycled right
	 * after setShareImageByte, so it must not be used past that point.
	 */
	private static ShareData buildShareData(View fragmentLayout, StyleForm.CoupousEntity entity, String shareUrl) {
		Bitmap shareBitmap = AppUtils.captureView(fragmentLayout);

		ShareData shareData = new ShareData();
		shareData.shareType = 2;
		shareData.setShareImageByte(shareBitmap);
        shareData.sharePlatform = 0;
        shareData.shareContent = "";
		shareData.clipboardText = CouponShare.buildShareText(entity, shareUrl);
		BitmapUtils.recycleBitmap(shareBitmap);

		return shareData;
	}

	/**
	 * Returns an empty string for a null entity. Otherwise the lines are: the goods name, then
	 * either two price lines (listed and after-coupon) when has_coupon is set or a single price
	 * line, and last the order link.
	 */
	private static String buildShareText(StyleForm.CoupousEntity entity, String shareUrl) {
		String shareText = "";
		if (entity != null) {
			shareText += entity.goods_name;
			if (entity.has_coupon) {
				shareText += "\n【在售价】" + StyleHelper.formatPrice(entity.min_group_price) + "元";
				shareText += "\n【券后价】" + StyleHelper.formatDiscountPrice(entity.min_group_price, entity.coupon_discount) + "元";
			} else {
                shareText += "\n【特惠价】" + StyleHelper.formatDiscountPrice(entity.min_group_price, entity.coupon_discount) + "元";
            }
			shareText += "\n【下单链接】" + shareUrl;
		}

		return shareText;
	}

	/**
	 * Looks up children by id, so fragmentLayout must contain all seven views. Passing a ready
	 * bitmap as shareImgBmp skips the asynchronous thumbnail load.
	 */
	public static void fillShareView(View fragmentLayout, ImageLoader imageLoader, BitmapCache bitmapCache, StyleForm.CoupousEntity entity, Bitmap shareQrBmp, Bitmap shareImgBmp) {
		int widthLimit = fragmentLayout.getWidth();
		// smallScreen is true only when the measured width is known and at most 310dp; an
		// unmeasured view (width 0) keeps the default text sizes. For example, a 300dp-wide layout
		// gets 12dp text.
		boolean smallScreen = !(widthLimit <= 0 || widthLimit > AppUtils.dpToPx(310f));

		ImageView shareImage = (ImageView) fragmentLayout.findViewById(R.id.share_img);
		// The goods image fills the parent width and is as tall as the current screen width, so it
		// is square when the layout spans the screen.
		shareImage.setLayoutParams(new LinearLayout.LayoutParams(-1, ScreenSize.getCurrent().width));
		ShopNameTextView shopNameTextView = (ShopNameTextView) fragmentLayout.findViewById(R.id.share_title);
		TextView priceTextView = (TextView) fragmentLayout.findViewById(R.id.share_price);
		LinearLayout couponPanel = (LinearLayout) fragmentLayout.findViewById(R.id.share_coupous_panel);
		TextView couponTextView = (TextView) fragmentLayout.findViewById(R.id.share_coupous);
		TextView realPriceTextView = (TextView) fragmentLayout.findViewById(R.id.share_realPrice);
		ImageView qrImage = (ImageView) fragmentLayout.findViewById(R.id.share_qr);

		if (smallScreen) {
			shopNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
			priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
			couponTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
			realPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
		}

		if (shareImgBmp != null) {
			shareImage.setImageBitmap(shareImgBmp);
		} else {
			StyleHelper.loadImage(shareImage, "coupousDetailImg", entity.goods_thumbnail_url, 0, imageLoader, bitmapCache, null);
		}
		shopNameTextView.appendShopIcon(entity.goods_name, entity.shop_type, entity.isjdsale);
		priceTextView.setText("现价：¥" + StyleHelper.formatPrice(entity.min_group_price));
		couponTextView.setText("券¥" + StyleHelper.formatPrice(entity.coupon_discount));
		realPriceTextView.setText(StyleHelper.formatDiscountPrice(entity.min_group_price, entity.coupon_discount));
		// The coupon panel is hidden, keeping its space, only when there is neither a coupon flag
		// nor a positive discount; otherwise the current price is struck through.
		if (!entity.has_coupon && entity.coupon_discount <= 0) {
			couponPanel.setVisibility(View.INVISIBLE);
		} else {
            couponPanel.setVisibility(View.VISIBLE);
            priceTextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 删除线
        }
		qrImage.setImageBitmap(shareQrBmp);
	}

	/**
	 * Cache of server-issued share URLs that lasts as long as the class and is never pruned here.
	 * The key is the plain concatenation of shop type, goods id and coupon link; for example 3,
	 * "42", "x" gives "342x".
	 */
	private static Map<String, String> urlCache = new HashMap<>();//cache the share url
	public static void putCachedUrl(int shoptype, String goodsId, String couponUrl, String url) {
		if (urlCache != null) {
			String key = shoptype + goodsId + couponUrl;
			urlCache.put(key, url);
		}
	}

	/**
	 * Returns an empty string on a miss, which dispatchShare treats as not cached.
	 */
	public static String getCachedUrl(int shoptype, String goodsId, String couponUrl) {
		String shareUrl = "";
		if (urlCache != null) {
			String key = shoptype + goodsId + couponUrl;
			if (urlCache.containsKey(key)) {
				shareUrl = urlCache.get(key);
			}
		}
		return shareUrl;
	}

	/**
	 * Activities other than these two types get no loading indicator; the present and dialog
	 * helpers below use the same two-type dispatch.
	 */
	private static void showLoading(Activity activity) {
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).showLoading(0);
		} else if (activity instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) activity).showLoading(0);
		}
	}

	private static void dismissLoading(Activity activity) {
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).hideLoading();
		} else if (activity instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) activity).hideLoading();
		}
	}

	private static void presentShareData(Activity activity, ShareData shareData) {
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).shareData(shareData);
		} else if (activity instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) activity).shareData(shareData);
		}
	}

	/**
	 * Used when the user already picked a platform in the share dialog.
	 */
	private static void presentShareDataAt(Activity activity, ShareData shareData, int sharePlatform) {
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).shareData(sharePlatform, shareData);
		} else if (activity instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) activity).shareData(sharePlatform, shareData);
		}
	}

	/**
	 * The URL is requested only after the dialog returns a platform index, and that index is
	 * carried through to presentShareDataAt.
	 */
	private static void showShareDialog2(Activity activity, DataPullover pullover, ImageLoader imageLoader, BitmapCache bitmapCache,
								  	StyleForm.CoupousEntity entity, int type, View fragmentView) {
		SharePanel.OnShareListener listener = new SharePanel.OnShareListener() {
			@Override
			public void onShare(int sharePlatform) {
				requestShareUrl(activity, pullover, imageLoader, bitmapCache, entity, type, fragmentView, sharePlatform);
			}
		};
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).showShareDialog(listener);
		} else if (activity instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) activity).showShareDialog(listener);
		}
	}
}
