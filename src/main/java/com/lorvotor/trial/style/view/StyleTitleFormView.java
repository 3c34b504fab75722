/*
 * Shows a section header from a StyleForm6 with the TITLE style by inflating style_title.
 * onBindData passes through createFormView and createTitleFormView to buildTitleView, and any
 * other form type or style yields null. bCenter chooses between a centred bold title and a
 * left-aligned panel that can carry a right-hand link.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm6;
import com.solmevo.trial.util.AppUtils;

public class StyleTitleFormView extends FormView {
	public StyleTitleFormView(Context context) {
		super(context);
	}

	public StyleTitleFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Enum<?> getType() {
		return NdDataConst.FormStyle.TITLE;
	}

	@Override
	protected <E> void onBindData(E data, Bundle extra) {
		super.onBindData(data, extra);

		// data is cast straight to StyleForm, so any other type throws here.
		setItemListView(createFormView((StyleForm) data, extra), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private <E> View createFormView(StyleForm data, Bundle extra) {
		View formView = null;
		if (data != null && data instanceof StyleForm) {
			formView = createTitleFormView(data, extra);
		}
		return formView;
	}

	private View createTitleFormView(StyleForm form, Bundle extra) {
		View subView = null;
		if (form != null) {
			if (form.getFormStyle() == NdDataConst.FormStyle.TITLE) {
				if (form instanceof StyleForm6) {
					subView = buildTitleView((StyleForm6) form);
				}
			}
		}
		return subView;
	}

	private View buildTitleView(final StyleForm6 form) {
		View titleView = View.inflate(getContext(), R.layout.style_title, null);
		if(titleView != null && form != null){
			final View titlePanel = titleView.findViewById(R.id.titlePanel);
			TextView titleCenter = (TextView)titleView.findViewById(R.id.titleCenter);

			// The centred title is made bold before the branch, even when it ends up hidden.
			AppUtils.setBoldText(titleCenter);
			// A bCenter of 0 selects the left panel; any other value centres the title.
			if(form.bCenter==0){
				titlePanel.setVisibility(View.VISIBLE);
				titleCenter.setVisibility(View.GONE);

				TextView title = (TextView)titleView.findViewById(R.id.title);
				AppUtils.setBoldText(title);
				if(title!=null){
					title.setText(form.Title);
				}

				TextView rightTitle = (TextView) titleView.findViewById(R.id.right_title);
				if(rightTitle!=null){
					// The right link is shown only when MoreHref is non-empty, and its listener is
					// cleared when it is hidden.
					if(TextUtils.isEmpty(form.MoreHref)){
						rightTitle.setVisibility(View.GONE);
						rightTitle.setOnClickListener(null);
					}else{
						// With an empty RightTitle the link stays visible and clickable but shows
						// no text.
						if(TextUtils.isEmpty(form.RightTitle)){
							rightTitle.setText("");
						}else{
							rightTitle.setText(form.RightTitle);
						}
						rightTitle.setVisibility(View.VISIBLE);
						rightTitle.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								AppUtils.openUrl(getActivity(), form.MoreHref);
							}
						});
					}
				}
			}else{
				// The centred layout hides the whole panel, including the right link.
				titlePanel.setVisibility(View.GONE);
				titleCenter.setVisibility(View.VISIBLE);
				titleCenter.setText(form.Title);
			}
		}
		return titleView;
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
		super.onDestroy();
	}
}
