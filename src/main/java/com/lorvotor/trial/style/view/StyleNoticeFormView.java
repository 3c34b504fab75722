/*
 * Shows the notices of a StyleForm11 as a vertical ticker in a ViewFlipper, with each notice as a
 * single-line text that opens its link when tapped. Each text view's tag holds the notice's Time,
 * which scheduleFlip reads as milliseconds to set both the flip interval and the delay of the next
 * flipHandler message. The handler calls scheduleFlip again each time it fires, so the loop keeps
 * re-reading the current child's tag. onDestroy stops the flipper, clears its children and drops
 * pending messages to end the loop.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm11;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.FontHelper;
import com.solmevo.trial.util.Logger;

/**
 * 公告新闻样式
 */
public class StyleNoticeFormView extends FormView {
    
    public StyleNoticeFormView(Context context) {
        super(context);
    }
    
    public StyleNoticeFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Enum<?> getType() {
        return NdDataConst.FormStyle.NOTICE;
    }

    @Override
    public void onBeforeBind() {
        super.onBeforeBind();
    }

    @Override
    public <E> void onPostBind(final E result, final Bundle viewParams) {
        if (result != null && result instanceof StyleForm) {
        }
    }

    @Override
    public void onDestroy() {
        if (flipper != null) {
            flipper.stopFlipping();
            flipper.removeAllViews();
        }
        // Pending messages must be removed here; otherwise the handler keeps rescheduling itself
        // and touching the flipper after the view is destroyed.
        flipHandler.removeMessages(0);
        super.onDestroy();
    }
    
    @Override
    public <E> void onBindData(final E result, final Bundle viewParams) {
        super.onBindData(result, viewParams);
        setItemListView(setData((StyleForm) result, viewParams), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private <E> View setData(final StyleForm form, final Bundle viewParams) {
        View root = null;
        if (form != null && form instanceof StyleForm) {
            root = buildNoticeForm((StyleForm) form, viewParams);
        }
        return root;
    }
    
    private LinearLayout container;
    private View buildNoticeForm(final StyleForm form, final Bundle viewParams) {
        View root = null;
        if (form != null && form.getFormStyle() == NdDataConst.FormStyle.NOTICE && form instanceof StyleForm11) {
            root = buildNoticeContainer((StyleForm11) form, viewParams);
        }
        return root;
    }
    
    private View buildNoticeContainer(final StyleForm11 form, final Bundle viewParams) {
        if (container == null) {
            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
        } else {
            container.removeAllViews();
        }
        if (form != null && form.Rows != null && !form.Rows.isEmpty()) {
            View view = buildNoticeView(form);
            addRow(container, view);
        }
        return container;
    }
    
    private ViewFlipper flipper;
    /**
     * The Handler takes the Looper of the thread that creates this view. What 0 messages are for
     * is this self-rescheduling loop, and the loop runs only while each scheduleFlip finds a
     * numeric tag.
     */
    private Handler flipHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            scheduleFlip();
        }
    };
    
    private View buildNoticeView(final StyleForm11 form) {
        View view = View.inflate(getContext(), R.layout.style_notice, null);
        if (view != null && form != null) {
            // The flipper field points at the newest inflated layout; onDestroy and scheduleFlip
            // act only on this one.
            flipper = (ViewFlipper) view.findViewById(R.id.notice_flipper);
            flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top));
            
            flipper.startFlipping();
            flipper.removeAllViews();
            // Messages left from an earlier bind are cleared before children are rebuilt, so only
            // one scheduling loop runs after scheduleFlip below.
            flipHandler.removeMessages(0);
            int count = form.Rows.size();
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            for (int i = 0; i < count; i++) {
                // Every row must be a NoticeEntity, or the cast throws and the ticker is not
                // built.
                final StyleForm.ItemEntity entity = (StyleForm.ItemEntity) form.Rows.get(i);
                StyleForm11.NoticeEntity notice = (StyleForm11.NoticeEntity)entity;
                TextView item = buildNoticeItem(notice);
                flipper.addView(item, itemParams);
            }
            flipper.startFlipping();
            scheduleFlip();
        }
        return view;
    }
    
    private TextView buildNoticeItem(final StyleForm11.NoticeEntity notice) {
        final TextView tv = FontHelper.newTextView(getActivity());
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setSingleLine(true);
        // valueOf("END") resolves to TruncateAt.END, so long notices are cut off with a trailing
        // ellipsis.
        tv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        tv.setTextColor(getActivity().getResources().getColor(R.color.common_subtitle_color));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        if (notice != null) {
            // Time must be a string of milliseconds, because scheduleFlip parses this tag to time
            // the flips.
            tv.setTag(notice.Time);
            String text = "";
            if (!TextUtils.isEmpty(notice.Title)) {
                text += notice.Title;
            }
            if (!TextUtils.isEmpty(notice.Content)) {
                // Title and content are joined by two non-breaking spaces and passed through
                // Html.fromHtml, so any markup inside them is rendered rather than shown as text.
                text += "&nbsp;&nbsp;" + notice.Content;
            }
            tv.setText(Html.fromHtml(text));
            
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openUrl(getActivity(), notice.Herf);
                }
            });
        }
        return tv;
    }
    
    private void scheduleFlip() {
        // Reads the view now on screen. For example, a tag of "3000" sets a 3000 ms flip interval
        // and sends the next message after 3000 ms.
        View current = flipper.getCurrentView();
        if (current != null && current.getTag() != null) {
            try {
                long millis = Long.parseLong(current.getTag().toString());
                flipper.setFlipInterval((int) millis);
                flipHandler.sendEmptyMessageDelayed(0, millis);
            } catch (Exception e) {
                // A null or non-numeric tag ends the loop here: no new message is sent, and the
                // flipper keeps its last interval.
                Logger.error(e);
            }
        }
    }

    private void addRow(LinearLayout container, View child) {
        // The notice layout is added full width; a null child is skipped, so the container can be
        // left empty.
        if (container != null && child != null) {
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            container.addView(child, rowParams);
        }
    }
}
