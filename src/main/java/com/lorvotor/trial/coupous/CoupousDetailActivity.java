/*
 * Shows one coupon's details, taken from the serialized entity passed under EXTRA_PARAMS_DATA, and
 * closes at once if that entity is missing. onCreate runs initData, then initViews, then bindData.
 * bindData fills the prices, the validity range, the embedded product page and the collect state,
 * then calls updatePrices to choose commission text by promotion role. Collect and upgrade clicks
 * go through LoginGuard first, and a cancelled login sets needRefresh so that onResume redraws the
 * prices. toggleCollect updates CoupousCollectionManager, refreshes any open MyCoupousActivity
 * list and broadcasts the change.
 */
package com.lorvotor.trial.coupous;

import android.content.Intent;
import android.graphics.Paint;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.ActivityStack;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.promotion.PromotionAlliesActivity;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.form.StyleForm;
import com.solmevo.trial.util.ScreenSize;
import com.solmevo.trial.util.UrlUtils;
import com.lorvotor.trial.view.ShopNameTextView;

public class CoupousDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra key; its value must be a serializable StyleForm.CoupousEntity, because initData
	 * casts it to that type.
	 */
	public static final String EXTRA_PARAMS_DATA = "PARAMS_DATA";
	private ImageView img;
	private ShopNameTextView title;
	private TextView price;
	private TextView realPrice;
	private ImageView quanImage;
	private TextView promotionSubtitle;
	private View upgradeAlliancePanel;
	private TextView coupous;
	private TextView couponTime;
	private TextView promotionTitle;
	private TextView upgradeAllianceText;
	private LinearLayout coupousPanel;
	private WebView webView;
	private TextView collectButton;
	private TextView sharePrice;
	private TextView buyPrice;
	private DataPullover dataPullover;
	private ImageLoader requester;
	private BitmapCache imageLoader;
	/**
	 * Height of the product image. It equals the current screen width, so the image is square: a
	 * 1080 px wide screen gives a 1080 px tall image.
	 */
	private int shopIconSize;
	private StyleForm.CoupousEntity coupon;
	/**
	 * Mirrors the coupon's membership in CoupousCollectionManager. bindData reads it,
	 * toggleCollect flips it, and it selects the collect icon and text colour.
	 */
	private boolean collected = false;
	/**
	 * Set to true by the login-cancel callbacks in onClick and cleared by updatePrices, so
	 * onResume redraws the prices at most once per cancellation.
	 */
	private boolean needRefresh = false;

	{
		// The instance initializer runs at construction, before onCreate, so the width is ready
		// when initViews sizes the image.
		shopIconSize = ScreenSize.getCurrent().width;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupous_detail);

		statusBarHelper.apply(findViewById(R.id.btnBack));

		// initData must run first because it reads the coupon. initViews and bindData both use it,
		// so with no coupon the activity finishes instead of building the views.
		initData();
		if (coupon != null) {
			initViews();
			bindData();
		} else {
			finish();
		}
	}

	private void initData() {
		dataPullover = new DataPullover();
		requester = new ImageLoader();
		imageLoader = BitmapCache.getInstance();
		// This is null when the extra is absent, which makes onCreate finish. An extra of another
		// type would throw on the cast.
		coupon = (StyleForm.CoupousEntity) getIntent().getSerializableExtra(
				EXTRA_PARAMS_DATA);
	}

	private void initViews() {

		findViewById(R.id.btnBack).setOnClickListener(this);

		img = (ImageView) findViewById(R.id.img);
		img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				shopIconSize));

		title = (ShopNameTextView) findViewById(R.id.title);
		price = (TextView) findViewById(R.id.price);
		// Strike-through marks this as the original price; realPrice shows the price after the
		// discount.
		price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		realPrice = (TextView) findViewById(R.id.realPrice);
		quanImage = (ImageView) findViewById(R.id.quanImage);
		promotionSubtitle = (TextView) findViewById(R.id.promotion_subtitle);
		promotionTitle = (TextView) findViewById(R.id.promotion_title);
		upgradeAlliancePanel = findViewById(R.id.upgradeAlliancePanel);
		upgradeAllianceText = (TextView) findViewById(R.id.upgradeAllianceText);

		coupousPanel = (LinearLayout) findViewById(R.id.coupousPanel);
		findViewById(R.id.coupousLayout).setOnClickListener(this);
		coupous = (TextView) findViewById(R.id.coupous);
		couponTime = (TextView) findViewById(R.id.coupous_time);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// The client cancels the request on any SSL error, so a page with a certificate problem is
		// not loaded.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
		});

		collectButton = (TextView) findViewById(R.id.btnCollect);
		collectButton.setOnClickListener(this);
		findViewById(R.id.btnShare).setOnClickListener(this);
		findViewById(R.id.btnSharePanel).setOnClickListener(this);
		sharePrice = (TextView) findViewById(R.id.btnSharePrice);
		findViewById(R.id.btnBuy).setOnClickListener(this);
		buyPrice = (TextView) findViewById(R.id.buybPrice);
	}

	private void bindData() {
		if (coupon != null) {

			StyleHelper.loadImage(img, "coupousDetailImg",
					coupon.goods_thumbnail_url, 0, requester, imageLoader, null);
			title.appendShopIcon(coupon.goods_name, coupon.shop_type,
					coupon.isjdsale);
			// The text is built as the platform name, then "价：¥", then the formatted
			// min_group_price.
			price.setText(StyleHelper.getPlatformName(coupon.shop_type)
					+ "价：¥" + StyleHelper.formatPrice(coupon.min_group_price));
			realPrice
					.setText(StyleHelper.formatDiscountPrice(
							coupon.min_group_price, coupon.coupon_discount));

			coupous.setText(StyleHelper.formatPrice(coupon.coupon_discount)
					+ "元优惠券");
			couponTime.setText("有效期："
					+ StyleHelper.formatDateRange(coupon.coupon_start_time,
							coupon.coupon_end_time));

			String goods_id = coupon.goods_id;
			int shop_type = coupon.shop_type;

			// The product page URL is built from goods_id and shop_type, then passed through
			// UrlUtils.unquote before loading.
			String url = UrlUtils
					.unquote("https://aa.shop.example/views/pdgoodsdetails.aspx?goods_id="
							+ goods_id + "&shoptype=" + shop_type);
			webView.loadUrl(url);

			// With a coupon, the struck price, the coupon badge and the coupon panel all show.
			// Without one, the badge and panel are removed, and the struck price stays only if
			// coupon_discount > 0; otherwise it is INVISIBLE, so it keeps its space.
			if (coupon.has_coupon) {
				price.setVisibility(View.VISIBLE);
				quanImage.setVisibility(View.VISIBLE);
				coupousPanel.setVisibility(View.VISIBLE);
			} else {
				price.setVisibility(coupon.coupon_discount > 0 ? View.VISIBLE
						: View.INVISIBLE);
				quanImage.setVisibility(View.GONE);
				coupousPanel.setVisibility(View.GONE);
			}

			updatePrices();

			// toggleCollect repeats the icon and colour choice below; change the two places
			// together.
			collected = CoupousCollectionManager.isCollected(coupon);

			collectButton.setCompoundDrawablesWithIntrinsicBounds(0,
					collected ? R.drawable.ic_collect_sel
							: R.drawable.ic_collect_nor, 0, 0);
			collectButton.setTextColor(getResources().getColor(
					collected ? R.color.common_high_light
							: R.color.common_title_color));
		}
	}

	/**
	 * The commission is formatted twice, with index 0 and index 1. Role 1 sees only the second
	 * amount and no upgrade panel. Any other role sees the first amount as share earnings and the
	 * second as the upgrade offer, and the upgrade panel's click listener is registered here.
	 */
	private void updatePrices() {
		if (coupon != null) {
			String promotion1 = CoupousCollectionManager.formatCommission(
					coupon, 0);
			String promotion2 = CoupousCollectionManager.formatCommission(
					coupon, 1);

			if (SessionManager.getPromotionRole() == 1) {
				promotionTitle.setVisibility(View.GONE);
				promotionSubtitle.setText("盟主赚¥" + promotion2);
				upgradeAlliancePanel.setVisibility(View.GONE);
				buyPrice.setText(promotion2);
				sharePrice.setText(promotion2);
			} else {
				promotionTitle.setVisibility(View.VISIBLE);
				promotionTitle.setText("分享赚¥" + promotion1);
				promotionSubtitle.setText("升级盟主赚¥" + promotion2);
				upgradeAllianceText.setText("现在升级为盟主，最高可得佣金¥" + promotion2
						+ "。");
				upgradeAlliancePanel.setVisibility(View.VISIBLE);
				upgradeAlliancePanel.setOnClickListener(this);
				buyPrice.setText(promotion1);
				sharePrice.setText(promotion1);
			}
		}
		// needRefresh is cleared even when coupon is null, so onResume does not retry.
		needRefresh = false;
	}

	@Override
	protected void onResume() {
		// This is true only after a login was cancelled from one of the guarded buttons.
		if (needRefresh) {
			updatePrices();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the pull and image resources. Each field is set to null so that a repeat of
		// these checks skips it.
		if (dataPullover != null) {
			dataPullover.cancel();
			dataPullover = null;
		}
		if (requester != null) {
			requester.clearPendingViews();
			requester.recycle();
			requester.cancelTasks();
			requester = null;
		}
		if (imageLoader != null) {
			imageLoader.recycleAll();
			imageLoader = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.upgradeAlliancePanel:
			// Once logged in, this opens PromotionAlliesActivity. A cancelled login flags the
			// prices for redrawing on the next onResume.
			LoginGuard.getInstance().requireLogin(this,
					new LoginGuard.LoginListener() {
						@Override
						public void onLoggedIn() {
							startActivity(new Intent(CoupousDetailActivity.this,
									PromotionAlliesActivity.class));
						}

						@Override
						public void onLoginCancelled() {
							needRefresh = true;
						}
					});
			break;
		case R.id.btnCollect:
			// Collecting requires a login. toggleCollect runs only from the onLoggedIn callback.
			LoginGuard.getInstance().requireLogin(this,
					new LoginGuard.LoginListener() {
						@Override
						public void onLoggedIn() {
							toggleCollect();
						}

						@Override
						public void onLoginCancelled() {
							needRefresh = true;
						}
					});
			break;
		// Both share buttons call startShare with 0 as its integer argument. The coupon layout and
		// the buy button below pass 1, which is the only difference.
		case R.id.btnShare:
		case R.id.btnSharePanel:
			CouponShare.startShare(this, dataPullover, requester, imageLoader,
					coupon, 0,
					findViewById(R.id.couponsShareView), false);
			break;
		case R.id.coupousLayout:
		case R.id.btnBuy:
			CouponShare.startShare(this, dataPullover, requester, imageLoader,
					coupon, 1,
					findViewById(R.id.couponsShareView), false);
			break;
		default:
			break;
		}
	}

	/**
	 * Flips collection membership, then updates the button to match. The state must be changed
	 * before the icon is redrawn, because the redraw reads collected.
	 */
	private void toggleCollect() {
		if (collected) {
			CoupousCollectionManager.remove(coupon);
			collected = false;
		} else {
			CoupousCollectionManager.add(coupon);
			collected = true;
		}
		collectButton.setCompoundDrawablesWithIntrinsicBounds(0,
				collected ? R.drawable.ic_collect_sel
						: R.drawable.ic_collect_nor, 0, 0);
		collectButton.setTextColor(getResources().getColor(
				collected ? R.color.common_high_light
						: R.color.common_title_color));

		// Looks up an open MyCoupousActivity in ActivityStack and refreshes its list directly, so
		// the collection screen is current when the user returns to it.
		BaseActivity activity = ActivityStack.getInstance().findActivity(
				new ActivityStack.ActivityPredicate() {
					@Override
					public boolean test(BaseActivity activity) {
						return activity != null
								&& activity instanceof MyCoupousActivity;
					}
				});
		if (activity != null && activity instanceof MyCoupousActivity) {
			((MyCoupousActivity) activity).refreshList();
		}
		// Broadcasts the change for listeners outside the activity stack lookup.
		CoupousCollectionManager.broadcastUpdate(this, coupon);
	}
}
