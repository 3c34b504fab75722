/*
 * Shows a flash-sale section from a StyleForm16 with the SEC_KILL style, either as one "more"
 * button or as a horizontally scrolling bar of session tabs with a countdown. onBindData creates a
 * new CountDownManager before building the view. buildCountDownBar cancels it and then starts it
 * with the selected session's end_time minus its cur_time. On each tick the listener writes a
 * zero-padded time into countDownView, and when the countdown completes it asks the StyleLayout to
 * refresh. The container is reused and cleared on each bind, and onDestroy cancels the countdown
 * and drops the view reference.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.seckill.SeckillActivity;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm16;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.DateUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ScreenSize;

public class StyleSecKillFormView extends FormView {
	private LinearLayout container;

	private com.lorvotor.trial.Goods.CountDownManager countDownManager;
	private TextView countDownView;

	private com.lorvotor.trial.Goods.CountDownManager.TickListener countDownListener = new com.lorvotor.trial.Goods.CountDownManager.TickListener() {
		@Override
		public void onCountdownUpdate(String[] tickTime, boolean complete, long remainMillis) {
			if (countDownView != null) {
				// tickTime must hold at least hours, minutes and seconds; single digits are
				// padded, so "5" becomes "05", giving for example 01:05:09.
				String hour = tickTime[0].length() < 2 ? "0" + tickTime[0] : tickTime[0];
				String minute = tickTime[1].length() < 2 ? "0" + tickTime[1] : tickTime[1];
				String second = tickTime[2].length() < 2 ? "0" + tickTime[2] : tickTime[2];
				countDownView.setText(hour + ":" + minute + ":" + second);
			}
			// A finished countdown triggers a refresh of the surrounding layout so that it can
			// load the next session.
			if (complete) {
				StyleLayout sl = getStyleLayout();
				if (sl != null) {
					sl.refresh(false, true);
				}
			}
		}
	};

	public StyleSecKillFormView(Context context) {
		super(context);
	}

	public StyleSecKillFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Enum<?> getType() {
		return NdDataConst.FormStyle.SEC_KILL;
	}

	@Override
	public void onBeforeBind() {
		super.onBeforeBind();
	}

	@Override
	public <E> void onPostBind(E data, Bundle extra) {
		if (data != null) {
			if (data instanceof StyleForm) {
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling stops further ticks from reaching a destroyed view.
		if (countDownManager != null) {
			countDownManager.cancel();
		}
		countDownView = null;
		super.onDestroy();
	}

	@Override
	protected <E> void onBindData(E data, Bundle extra) {
		super.onBindData(data, extra);

		// The manager has to exist before the view is built, because buildCountDownBar only starts
		// it when it is non-null.
		countDownManager = new com.lorvotor.trial.Goods.CountDownManager(1, countDownListener);

		// data is cast straight to StyleForm, so any other type throws here.
		setItemListView(createFormView((StyleForm) data, extra), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	//根据data来判断生成秒杀的风格
	private <E> View createFormView(StyleForm data, Bundle extra) {
		View formView = null;
		if (data != null && data instanceof StyleForm) {
			formView = createSecKillFormView((StyleForm) data, extra);
		}
		return formView;
	}

	private View createSecKillFormView(StyleForm form, Bundle extra) {
		View subView = null;
		if (form != null) {
			if (form.getFormStyle() == NdDataConst.FormStyle.SEC_KILL) {
				if (form instanceof StyleForm16) {
					subView = buildContainer((StyleForm16) form);
				}
			}
		}
		return subView;
	}

	private View buildContainer(StyleForm16 form) {
		// The same container is kept across binds and emptied before new content is added.
		if (container == null) {
			container = new LinearLayout(getContext());
			container.setOrientation(LinearLayout.VERTICAL);
		} else {
			container.removeAllViews();
		}

		if (form != null && form.Rows != null && !form.Rows.isEmpty()) {
			View contentView = buildContent(form);
			if (contentView != null) {
				addChildView(container, contentView);
			}
		}

		return container;
	}

	private void addChildView(LinearLayout container, View child) {
		if (container != null && child != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			container.addView(child, params);
		}
	}

	private View buildContent(StyleForm16 form) {
		if (form == null || form.Rows == null) {
			return null;
		}
		// is_more picks the button layout; otherwise the tab bar with the countdown is built.
		if (form.is_more) {
			return buildMoreButton(form);
		} else {
			return buildCountDownBar(form);
		}
	}

	private View buildMoreButton(final StyleForm16 form) {
		final int size = form.Rows.size();
		int selected = 0;
		// Takes the first selected entry and falls back to index 0 when none is selected.
		for (int i = 0; i < size; i++) {
			StyleForm16.SecKillEntity ske = (StyleForm16.SecKillEntity) form.Rows.get(i);
			if (ske.is_selected) {
				selected = i;
				break;
			}
		}
		LinearLayout parent = new LinearLayout(getContext());
		parent.setBackgroundResource(R.color.common_white);
		parent.setGravity(Gravity.CENTER);

		TextView button = new TextView(getContext());
		button.setGravity(Gravity.CENTER);
		button.setText("更多秒杀好货");
		button.setTextColor(getResources().getColor(R.color.common_white));
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		button.setBackgroundResource(R.drawable.btn_color_selector);
		final int finalSelected = selected;
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SeckillActivity.start(getActivity(), form, finalSelected);
			}
		});
		// The button is 135 by 33 dp with 15dp margins above and below.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(135.0f), AppUtils.dpToPx(33.0f));
		params.topMargin = AppUtils.dpToPx(15.0f);
		params.bottomMargin = AppUtils.dpToPx(15.0f);
		params.gravity = Gravity.CENTER;

		parent.addView(button, params);
		return parent;
	}

	private View buildCountDownBar(final StyleForm16 form) {
		View countDownBar = View.inflate(getContext(), R.layout.style_seckill, null);
		final HorizontalScrollView scrollView = (HorizontalScrollView) countDownBar.findViewById(R.id.scrollView);
		LinearLayout seckillBar = (LinearLayout) countDownBar.findViewById(R.id.seckillBar);
		LinearLayout countDownPanel = (LinearLayout) countDownBar.findViewById(R.id.countDownPanel);
		countDownView = (TextView) countDownBar.findViewById(R.id.countDown);

		LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Clears anything the inflated layout already holds in the bar before the tabs are added.
		seckillBar.removeAllViews();

		int size = form.Rows.size();
		int selectedIndex = 0;
		for (int i = 0; i < size; i++) {
			StyleForm16.SecKillEntity entity = (StyleForm16.SecKillEntity) form.Rows.get(i);
			// Unlike buildMoreButton, a later selected entry overrides an earlier one here.
			selectedIndex = entity.is_selected ? i : selectedIndex;
			View itemView = buildItemView(entity);
			final boolean selected = entity.is_selected;
			final int index = i;

			// An unselected tab opens SeckillActivity at its index, and the selected tab scrolls
			// itself back to the centre.
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!selected) {
						SeckillActivity.start(getActivity(), form, index);
					} else {
						// Centres a 79.5dp tab: its left edge minus half the leftover width. With
						// a 239 px tab, width 1080 and index 3: 717 - (841 / 2) = 717 - 420 = 297.
						// HorizontalScrollView clamps negative results for early tabs.
						final int x = index * AppUtils.dpToPx(79.5f) - (ScreenSize.getCurrent().width - AppUtils.dpToPx(79.5f)) / 2;
						// Posting defers the scroll until the bar has been laid out and has a
						// scrollable width.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(x, 0);
							}
						});
					}
				}
			});

			seckillBar.addView(itemView, itemLayoutParams);
		}

		// Uses the same centring formula as the tab click handler, so the bar opens with the
		// selected session centred.
		final int x = AppUtils.dpToPx(79.5f) * selectedIndex - (ScreenSize.getCurrent().width - AppUtils.dpToPx(79.5f)) / 2;
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(x, 0);
			}
		});
		// A missing or non-numeric time is logged and leaves the countdown stopped.
		try {
			if (countDownManager != null) {
				countDownManager.cancel();
				StyleForm16.SecKillEntity skEntity = (StyleForm16.SecKillEntity) form.Rows.get(selectedIndex);
				// The remaining time is the selected session's end_time minus cur_time; a zero or
				// negative difference starts nothing and leaves the countdown text as inflated.
				long tick = Long.parseLong(skEntity.end_time) - Long.parseLong(skEntity.cur_time);
				if (tick > 0) {
					countDownManager.start(tick);
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}

		return countDownBar;
	}

	private View buildItemView(StyleForm16.SecKillEntity entity) {
		View itemView = View.inflate(getContext(), R.layout.item_seckill, null);
		if (entity != null) {
			TextView title = (TextView) itemView.findViewById(R.id.title);
			TextView subTitle = (TextView) itemView.findViewById(R.id.subTitle);
			View selectBg = itemView.findViewById(R.id.selectBg);

			// The selected tab gets white text over a visible selection background; the other tabs
			// use the title colour and hide that background.
			title.setTextColor(getResources().getColor(entity.is_selected ? R.color.common_white : R.color.common_title_color));
			subTitle.setTextColor(getResources().getColor(entity.is_selected ? R.color.common_white : R.color.common_title_color));
			selectBg.setVisibility(entity.is_selected ? View.VISIBLE : View.INVISIBLE);

			try {
				long startTime = Long.parseLong(entity.start_time);
				long endTime = Long.parseLong(entity.end_time);
				long curTime = Long.parseLong(entity.cur_time);

				// The tab title shows the session's start time formatted as HH:mm.
				title.setText(DateUtils.formatMillis("HH:mm", startTime));

				if (startTime <= curTime && curTime < endTime) {
					subTitle.setText("");
				} else {
					subTitle.setText("");
				}

			} catch (Exception e) {
				// If parsing fails, the title keeps the inflated layout's text.
				Logger.error(e);
			}
		}

		return itemView;
	}
}
