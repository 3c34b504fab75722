/*
 * Shows a trial good's details and lets the user paste and submit an order number for it. onCreate
 * reads the goods and trial ids from the intent, loadTrialDetail fetches TrialDetailData, and
 * bindTrialDetail fills the views and picks labels by ShopType. validateOrderNumber and
 * updateSubmitButton check the input on each change. submitOrder posts the number and opens
 * StyleDataActivity when the reply has BaseStatusCode 10000 and Status 1. A Handler queues three
 * jobs: the delayed finish, the scroll that keeps the input above the keyboard, and clearing the
 * scrolling flag.
 */
package com.lorvotor.trial.Goods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.netprotocol.ResultFormData;
import com.lorvotor.trial.netprotocol.TrialDetailData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.StyleDataActivity;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.StyleZoneManager;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ClipboardUtil;
import com.solmevo.trial.util.DeviceInfo;
import com.solmevo.trial.util.NumberParser;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;
import com.lorvotor.trial.view.MyLinearLayout;

public class OrderNumActivity extends BaseActivity implements View.OnClickListener {

	public static String EXTRA_GOODS_ID = "params_goods_id";
	public static String EXTRA_TRIAL_ID = "params_trial_id";
	public static String EXTRA_IS_EDIT = "params_is_edit";

	private static final int MSG_FINISH = 1;
	private static final int MSG_SCROLL_TO_INPUT = 2;
	private static final int MSG_CLEAR_SCROLLING = 3;

	private ScrollView scrollView;
	private ImageView goodsImage;
	private TextView goodsTitle, goodsName, shopName, applyNum, specification, price, returnMoney;
	private TextView step1Text, payTypeText, payTypeOne, payTypeTwo, payTypeThree;
	private EditText orderNumInput;
	private TextView moneyText, hintText, submitButton;

	/**
	 * True while scrollToInput moves the view and refocuses the input, so the focus listener
	 * leaves the keyboard alone; MSG_CLEAR_SCROLLING resets it 100 ms later.
	 */
	private boolean scrolling;
	private TrialDetailData trialDetail;

	public DataPullover dataPullover;
	public ImageLoader imageLoader;
	public BitmapCache imageCache;

	/**
	 * Both come from the intent and default to 0; onCreate finishes at once unless both are
	 * positive.
	 */
	private int goodsId, trialId;
	private boolean isEditMode;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trial_order_num);
		TitleBarHelper.applyTitleBar(findViewById(R.id.titleBar));
		TitleBarHelper.applyContent(findViewById(R.id.panel_scroll));

		initParams();
		if (goodsId > 0 && trialId > 0) {
			initViews();
			loadTrialDetail();
		} else {
			finish();
		}
	}

	private void initParams() {
		goodsId = getIntent().getIntExtra(EXTRA_GOODS_ID, 0);
		trialId = getIntent().getIntExtra(EXTRA_TRIAL_ID, 0);
		isEditMode = false;
		dataPullover = new DataPullover();
		imageLoader = new ImageLoader();
		imageCache = BitmapCache.getInstance();
	}

	private void initViews() {
		// Header
		findViewById(R.id.common_back).setOnClickListener(this);
		((TextView) findViewById(R.id.name_label)).setText(isEditMode ? "修改单号" : getString(R.string.trial_order_num));
		findViewById(R.id.title_driver).setVisibility(View.VISIBLE);

		scrollView = (ScrollView) findViewById(R.id.panel_scroll);
		findViewById(R.id.panel_root).setOnClickListener(this);

		//商品信息
		goodsImage = (ImageView) findViewById(R.id.img);
		goodsTitle = (TextView) findViewById(R.id.title);
		goodsName = (TextView) findViewById(R.id.goods_name);
		shopName = (TextView) findViewById(R.id.shop_name);
		applyNum = (TextView) findViewById(R.id.order_num);
		specification = (TextView) findViewById(R.id.specification);
		price = (TextView) findViewById(R.id.price);
		returnMoney = (TextView) findViewById(R.id.returnMoney);

		AppUtils.setBoldText((TextView) findViewById(R.id.step_title));
		step1Text = (TextView) findViewById(R.id.step1);
		payTypeText = (TextView) findViewById(R.id.payTypeText);
		payTypeOne = (TextView) findViewById(R.id.payType0);
		payTypeTwo = (TextView) findViewById(R.id.payType1);
		payTypeThree = (TextView) findViewById(R.id.payType2);
		orderNumInput = (EditText) findViewById(R.id.input_order_num);
		orderNumInput.addTextChangedListener(new OrderNumTextWatcher());
		// The keyboard follows focus, except while scrolling is set.
		orderNumInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				if (!scrolling) {
					if (!focused) {
						AppUtils.hideKeyboard(view);
					} else {
						AppUtils.showKeyboard(view);
					}
				}
			}
		});
		findViewById(R.id.btnAddOrderNum).setOnClickListener(this);

		moneyText = (TextView) findViewById(R.id.money);
		hintText = (TextView) findViewById(R.id.hint);
		hintText.setText(Html.fromHtml(getString(R.string.trial_order_num_hint)));
		submitButton = (TextView) findViewById(R.id.btn_submit);
		submitButton.setText(isEditMode ? "修改" : "提交");
		submitButton.setOnClickListener(this);
		submitButton.setEnabled(false);

		((MyLinearLayout) findViewById(R.id.ime)).setOnResizeListener(new MyLinearLayout.OnResizeListener() {
			@Override
			public void onResize(int w, int h, int oldw, int oldh) {
				// A drop in height larger than 180 dp is treated as the keyboard opening. The new
				// height goes in arg1, and the scroll is queued on the handler, so it runs after
				// this resize callback returns.
				if (oldh - h > AppUtils.dpToPx(180.0F) && messageHandler != null) {
					Message message = new Message();
					message.what = MSG_SCROLL_TO_INPUT;
					message.arg1 = h;
					messageHandler.sendMessage(message);
				}
			}
		});
	}

	public void loadTrialDetail() {
		if (dataPullover != null) {
		    showLoading(0);
			// Appends goodsid and trialid to the API base, and UrlUtils.signUrl signs the URL
			// before the fetch.
			StringBuffer sb = new StringBuffer(ApiUrls.API_2012_URL)
					.append("&goodsid=").append(goodsId)
					.append("&trialid=").append(trialId);
			dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, sb.toString()), TrialDetailData.class, null, null, new DataCallback<TrialDetailData>() {
				@Override
				public void onResult(TrialDetailData data, DataPullover.PullOptions options) {
				    hideLoading();
					// Only a reply with BaseStatusCode 10000 is kept and bound. Any other reply,
					// or the error callback, just hides the loading indicator and leaves the views
					// unfilled and the submit button disabled.
					if (data != null && data.BaseStatusCode == 10000) {
						trialDetail = data;
						bindTrialDetail();
					}
				}

				@Override
				public void onResult(int errorCode, DataPullover.PullOptions options) {
                    hideLoading();
				}
			}, true);
		}
	}

	private void bindTrialDetail() {
		if (trialDetail != null) {
			//商品信息
			if (trialDetail.ImgUrls != null && trialDetail.ImgUrls.size() > 0) {
				StyleHelper.loadImage(goodsImage,"OrderNumimg", StyleZoneManager.appendImageSuffix(trialDetail.ImgUrls.get(0), 360), 0, imageLoader, imageCache, null);
			}

			// activityType 0, 2 and 3 get one caption, 1 and 4 get another, and any other value
			// hides the caption.
			if (trialDetail.activityType == 0 || trialDetail.activityType == 2 || trialDetail.activityType == 3) {
				goodsTitle.setText("活动商品查找图");
			}

			else if (trialDetail.activityType == 1 || trialDetail.activityType == 4) {
				goodsTitle.setText("活动商品图片");
			}
			else{
				goodsTitle.setVisibility(View.GONE);
			}
			goodsName.setText(trialDetail.Title);
			shopName.setText(trialDetail.ShopNameShort);
			applyNum.setText(getString(R.string.apply_num, trialDetail.NumUnit));
			specification.setText(trialDetail.Specification);
			price.setText(getString(R.string.goods_price, trialDetail.Price));

			// With no returnMoney, the label is hidden and moneyText keeps its layout text.
			if (!TextUtils.isEmpty(trialDetail.returnMoney)) {
				returnMoney.setText(getString(R.string.goods_return_money, trialDetail.returnMoney));
				moneyText.setText(trialDetail.returnMoney);
			} else {
				returnMoney.setVisibility(View.GONE);
			}

			// ShopType 1 selects the first set of platform-name and payment-method labels; every
			// other value, including no loaded detail, gets the second set.
			if (isJdShop()) {
				step1Text.setText(Html.fromHtml(getString(R.string.order_num_step_1, getString(R.string.jingdong))));
				payTypeText.setText(getString(R.string.trial_order_num_pay_type_text, "京东"));
				payTypeOne.setText("白条付款");
				payTypeTwo.setText("信用卡付款");
				payTypeThree.setText("优惠券付款");
			} else {
				step1Text.setText(Html.fromHtml(getString(R.string.order_num_step_1, getString(R.string.taobao))));
				payTypeText.setText(getString(R.string.trial_order_num_pay_type_text, "淘宝"));
				payTypeOne.setText("花呗付款");
				payTypeTwo.setText("信用卡付款");
				payTypeThree.setText("优惠券付款");
			}

			if (isEditMode) {
				orderNumInput.setText(trialDetail.OrderNumber);
				moneyText.setText(trialDetail.AmountSubmitted);
			}
			updateSubmitButton();
		}
	}

	private void scrollToInput(int imeTop) {
		int[] topLeft = new int[2];
		orderNumInput.getLocationOnScreen(topLeft);
		// imeTop is the resized layout height, compared with the input's screen y plus a 100 dp
		// margin. Example: input top at 1500 px and height 1200 px give a dY of 300 px plus the
		// margin, so the view scrolls by that amount. A dY of zero or less leaves everything
		// unchanged.
		int dY = topLeft[1] - imeTop + AppUtils.dpToPx(100.0F);
		if (dY > 0) {
			scrolling = true;
			scrollView.scrollBy(0, dY);
			orderNumInput.requestFocus();
			messageHandler.sendEmptyMessageDelayed(MSG_CLEAR_SCROLLING, 100);
		}
	}

	@Override
	public void onBackPressed() {
		finishAfterDelay();
		super.onBackPressed();
	}

	@Override
	protected boolean isFinishBlocked() {
		finishAfterDelay();
		return true;
	}

	/**
	 * Shared by onBackPressed and isFinishBlocked; the keyboard is hidden now and finish runs on
	 * the handler 200 ms later.
	 */
	private void finishAfterDelay() {
		hideKeyboard();
		messageHandler.sendEmptyMessageDelayed(MSG_FINISH, 200);
	}

	/**
	 * Created without an explicit Looper, so it binds to the looper of the thread that builds the
	 * activity. Each known what code maps to one constant above, and unknown codes fall to the
	 * default handling.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_FINISH:
					finish();
					break;
				case MSG_SCROLL_TO_INPUT:
					scrollToInput(msg.arg1);
					break;
				case MSG_CLEAR_SCROLLING:
					scrolling = false;
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		//取消请求
		if (dataPullover != null) {
			dataPullover.cancel();
			dataPullover = null;
		}
		//图片处理
		if (imageLoader != null) {
			imageLoader.clearPendingViews();
			imageLoader.recycle();
			imageLoader.cancelTasks();
			imageLoader = null;
		}
		if (imageCache != null) {
			imageCache.recycleAll();
			imageCache = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Every click hides the keyboard first, so a tap on panel_root, whose case does nothing
		// else, only dismisses it.
		hideKeyboard();
		switch (view.getId()) {
			case R.id.panel_root:

				break;
			case R.id.btnAddOrderNum:
				pasteOrderNumber();
				break;
			case R.id.btn_submit:
				if (AppUtils.isStatePair(view.hashCode(), 1000)) {
					submitOrder();
				}
				break;
			case R.id.common_back:
				onBackPressed();
				break;
			default:
				break;
		}
	}

	private void hideKeyboard() {
		AppUtils.hideKeyboard(orderNumInput);
	}

	/**
	 * Validates the clipboard text with toasts before putting it in the input. setText then fires
	 * OrderNumTextWatcher, which validates again without toasts and refreshes the button.
	 */
	private void pasteOrderNumber() {
		String clipboardText = ClipboardUtil.getClipboardText();
		validateOrderNumber(clipboardText, true);
		orderNumInput.setText(clipboardText);
		updateSubmitButton();
	}

	/**
	 * Enabled only when NumberParser.isNumeric accepts text longer than 8 characters; for example
	 * 9 digits qualify but 8 do not.
	 */
	private void updateSubmitButton() {
		if (TextUtils.isEmpty(orderNumInput.getText())
				|| orderNumInput.getText().length() <= 8
				|| !NumberParser.isNumeric(orderNumInput.getText().toString())) {
			submitButton.setEnabled(false);
		} else {
			submitButton.setEnabled(true);
		}
	}

	private void submitOrder() {
		if (dataPullover != null && trialDetail != null) {
			//提交订单号
			String orderNum = orderNumInput.getText().toString();
			// The amount sent is the good's Price from the loaded detail; moneyText is not read.
			String price = trialDetail.Price;
			if (!validateOrderNumber(orderNum, true)) {
				return;
			}
			showLoading(0);
			// The query carries the order-number action, both ids, the order number, the price,
			// and opttype. opttype is 1 when the intent's EXTRA_IS_EDIT is true and 0 otherwise.
			// It also sends the value of DeviceInfo.getDeviceIdSafe as imei, and the URL is signed
			// like the detail request.
			StringBuffer sb = new StringBuffer(ApiUrls.API_2011_URL)
					.append("&trialprocessaction=").append(TrialProcessAction.ACTION_ORDER_NUM)
					.append("&goodsid=").append(goodsId)
					.append("&trialid=").append(trialId)
					.append("&ordernumber=").append(orderNum)
					.append("&amountsubmitted=").append(price)
					.append("&opttype=").append(getIntent().getBooleanExtra(EXTRA_IS_EDIT, false) ? 1 : 0)
					.append("&imei=").append(DeviceInfo.getDeviceIdSafe());
			dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, sb.toString()), ResultFormData.class, null, null, new DataCallback<ResultFormData>() {
				@Override
				public void onResult(ResultFormData data, DataPullover.PullOptions options) {
					hideLoading();
					// Opens the success page only when BaseStatusCode is 10000 and Status is 1.
					// Otherwise it shows the server's Description as a toast if there is one. A
					// null reply or an error callback does nothing beyond hiding the loader.
					if (data != null) {

						if (data.BaseStatusCode == 10000
								&& data.Status == 1) {
							//进入订单号填写成功页
                            openSuccessPage(data);
						}
						else {
							if (!TextUtils.isEmpty(data.Description)) {
								ToastUtils.showTextWithGravity(data.Description, Gravity.CENTER, Toast.LENGTH_SHORT);
							}
						}
					}
				}

				@Override
				public void onResult(int errorCode, DataPullover.PullOptions options) {
                    hideLoading();
				}
			}, true);
		}
	}

    private void openSuccessPage(ResultFormData data) {
        if (data != null) {
            /*
             *进入填写成功页面
             */
            Intent intent = new Intent(this, StyleDataActivity.class);
            intent.putExtra("param_key_title", isEditMode ? "修改成功" : "填写成功");
            intent.putExtra("param_key_data", data);
            startActivity(intent);
            // The reply travels as an extra, and this screen finishes, so going back does not
            // return to the filled form.
            finish();
        }
    }

    class OrderNumTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //内容验证
            if (s != null && !TextUtils.isEmpty(s.toString())) {
                // Called with toast false, so typing only switches the input background. Empty
                // text skips validation and keeps the previous background.
                validateOrderNumber(s.toString(), false);
            }
            updateSubmitButton();
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

    private boolean isJdShop() {
        return (trialDetail != null && trialDetail.ShopType == 1);
    }

    /**
     * Returns true when the number is accepted and sets the error or normal background to match;
     * toasts appear only when toast is true.
     */
    private boolean validateOrderNumber(String orderNum, boolean toast) {
        boolean error = false;
        String oldSn = SessionManager.getOldSn();
        if (TextUtils.isEmpty(orderNum)) {
            if (toast) {
                ToastUtils.showTextWithGravity("请先复制订单号", Gravity.CENTER, Toast.LENGTH_SHORT);
            }
            error = true;
        } else if (orderNum.length() > 8 && NumberParser.isNumeric(orderNum)) {
            // Being longer than 8 characters guarantees the six-character suffix exists. For
            // ShopType 0 or 2, when a stored oldSn is present, it must end with the order's last
            // six characters; for example, 1234567890123 passes only if oldSn ends with 890123.
            // With no detail loaded or no stored oldSn, this check is skipped.
            if (trialDetail != null && (trialDetail.ShopType == 0 || trialDetail.ShopType == 2)
                    && !TextUtils.isEmpty(oldSn) && !oldSn.endsWith(orderNum.substring(orderNum.length() - 6, orderNum.length()))) {
                if (toast) {
                    ToastUtils.showTextWithGravity("请用绑定的旺旺号下单", Gravity.CENTER, Toast.LENGTH_SHORT);
                }
                error = true;
            }
        } else {
            // Reached for text of 8 characters or fewer, or text that NumberParser.isNumeric
            // rejects.
            if (toast) {
                ToastUtils.showTextWithGravity("请粘贴正确的订单号", Gravity.CENTER, Toast.LENGTH_SHORT);
            }
            error = true;
        }
        if (error) {
            orderNumInput.setBackgroundResource(R.drawable.bg_input_error);
        } else {
            orderNumInput.setBackgroundResource(R.drawable.bg_input);
        }
        return !error;
    }
}
