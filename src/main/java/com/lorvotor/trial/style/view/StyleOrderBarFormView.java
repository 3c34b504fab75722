/*
 * Builds a sort bar 36dp high from a StyleForm7, as one row of equally weighted items above a thin
 * underline. Each item shows a title, and when there are two sort orders it also shows up/down
 * icons. Tapping an item parses the item's next order URL and loads it into the enclosing style
 * layout. Only an ORDER_BAR StyleForm7 produces a view.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.ndaction.NdAction;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm7;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;

/**
 * 排序栏
 */
public class StyleOrderBarFormView extends FormView
{

	public StyleOrderBarFormView(Context context)
	{
		super(context);
	}

	public StyleOrderBarFormView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public Enum<?> getType()
	{
		return NdDataConst.FormStyle.ORDER_BAR;
	}

	@Override
	protected <E> void onBindData(E data, Bundle bundle)
	{
		super.onBindData(data, bundle);
		View formView = createFormView((StyleForm) data, bundle);
		// The bar always gets a fixed 36dp height whatever its contents.
		setItemListView(formView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(36.0F)));
	}

	private <E> View createFormView(StyleForm data, Bundle bundle)
	{
		View formView = null;
		if(data != null && data instanceof StyleForm)
		{
			formView = createOrderBarView(data, bundle);
		}
		return formView;
	}

	private View createOrderBarView(StyleForm data, Bundle bundle)
	{
		View formView = null;
		// Any other style or form class yields a null view.
		if(data != null && data.getFormStyle() == NdDataConst.FormStyle.ORDER_BAR && data instanceof StyleForm7)
		{
			formView = createOrderBarLayout((StyleForm7) data);
		}
		return formView;
	}

	private View createOrderBarLayout(StyleForm7 data)
	{
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundResource(R.color.common_white);

		// Weight 1 lets the item row take the height left over after the underline and its margin.
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentParams.weight = 1;

		LinearLayout orderBar = new LinearLayout(getContext());
		orderBar.setOrientation(LinearLayout.HORIZONTAL);
		// With null rows the bar stays empty but the underline is still added.
		if(data != null && data.Rows != null)
		{
			final int size = data.Rows.size();
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// Every item shares one weight-1 params object, so the row is split evenly; for
			// example, 4 rows give each item a quarter of the width.
			linearParams.weight = 1;
			for(int i = 0; i < size; i++)
			{
				// Each row is cast to OrderBarEntity without a check, so every row must be that
				// type.
				StyleForm7.OrderBarEntity orderBarEntity = (StyleForm7.OrderBarEntity) data.Rows.get(i);
				View orderView = createOrderItem(orderBarEntity);
				orderBar.addView(orderView, linearParams);
			}
		}
		content.addView(orderBar, contentParams);

		// 下划线
		View lineView = new View(getContext());
		lineView.setBackgroundResource(R.color.common_line_color);
		// The underline is px_1 high with a 1dp gap below it.
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.px_1));
		lineParams.bottomMargin = AppUtils.dpToPx(1.0F);
		content.addView(lineView, lineParams);

		return content;
	}

	private View createOrderItem(StyleForm7.OrderBarEntity entity)
	{
		View orderView = View.inflate(getContext(), R.layout.style_order_bar, null);
		if(entity != null)
		{
			// 标题栏
			TextView titleView = (TextView) orderView.findViewById(R.id.title);
			titleView.setText(entity.Title);

			View orderPanel = orderView.findViewById(R.id.orderPanel);
			// The icon panel stays hidden unless the entry has two or more orders.
			orderPanel.setVisibility(View.GONE);
			ImageView iconUp = (ImageView) orderView.findViewById(R.id.ic_up);
			ImageView iconDown = (ImageView) orderView.findViewById(R.id.ic_down);

			// An empty URL makes the item's tap do nothing.
			String orderUrl = "";
			if(entity.RowsOrder != null)
			{
				// With one order the title colour shows whether it is selected, and the tap
				// reloads that same order URL.
				if(entity.RowsOrder.size() == 1)
				{
					// 只显示title
					try
					{
						StyleForm7.OrderEntity order = entity.RowsOrder.get(0);
						titleView.setTextColor(getResources().getColor(order.IsSelection ? R.color.common_high_light : R.color.common_title_color));
						orderUrl = order.OrderUrl;
					}
					catch(Exception e)
					{
						Logger.error(e);
					}
				}
				else if(entity.RowsOrder.size() > 1)
				{
					// 显示icon
					try
					{
						StyleForm7.OrderEntity orderUpEntity = entity.RowsOrder.get(0);
						StyleForm7.OrderEntity orderDownEntity = entity.RowsOrder.get(1);
						iconUp.setImageResource(orderUpEntity.IsSelection ? R.drawable.ic_up_sel : R.drawable.ic_up_nor);
						iconDown.setImageResource(orderDownEntity.IsSelection ? R.drawable.ic_down_sel : R.drawable.ic_down_nor);
						// Only the first two orders are read, as up then down; the tap goes to the
						// other direction. For example, if up is selected the tap loads the down
						// URL, otherwise it loads the up URL.
						orderUrl = orderUpEntity.IsSelection ? orderDownEntity.OrderUrl : orderUpEntity.OrderUrl;
						orderPanel.setVisibility(View.VISIBLE);
						titleView.setTextColor(getResources().getColor(orderUpEntity.IsSelection || orderDownEntity.IsSelection ? R.color.common_high_light : R.color.common_title_color));
					}
					catch(Exception e)
					{
						Logger.error(e);
					}
				}
			}

			final String url = orderUrl;
			orderView.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if(TextUtils.isEmpty(url) == false)
					{
						// The URL is parsed as an action and the action's own URL is loaded, with
						// false passed as the load flag.
						NdAction.Entity action = NdAction.Entity.parse(url);
						if(action != null)
						{
							final StyleLayout styleLayout = getStyleLayout();
							if(styleLayout != null)
							{
								styleLayout.load(action.getUrl(), false);
							}
						}
					}
				}
			});
		}
		return orderView;
	}

	@Override
	public <E> void onPostBind(E data, Bundle bundle)
	{
		// No post-bind work is done for any data.
		if(data != null && data instanceof StyleForm)
		{

		}
	}

	@Override
	public void onDestroy()
	{
		// Only the base cleanup runs, since this view keeps no state of its own.
		super.onDestroy();
	}


}
