/*
 * Shows one message row from a StyleForm10, picked from Rows by the base class's pageIndex,
 * followed by the base class's load-more footer. Each bind clears and refills the same vertical
 * container, and the message cell is inflated from style_msg_list. The cell shows an unread dot, a
 * bold title, a friendly timestamp, the content and a thumbnail, hides the divider on the last
 * item and opens DetailHref when tapped.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm10;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.DateUtils;
import com.solmevo.trial.util.Logger;

import java.util.Date;

/**
 * 消息列表样式
 */
public class StyleMsgListFormView extends FormView {

    public StyleMsgListFormView(Context context) {
        super(context);
    }
    
    public StyleMsgListFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Enum<?> getType() {
        return NdDataConst.FormStyle.MSG_LIST;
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
        super.onDestroy();
    }
    
    @Override
    protected <E> void onBindData(final E result, final Bundle viewParams) {
        super.onBindData(result, viewParams);
        // The result is cast to StyleForm, so any other non-null type throws a ClassCastException
        // here; a null result passes through and setData returns null.
        setItemListView(setData((StyleForm) result, viewParams), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private <E> View setData(final StyleForm form, final Bundle viewParams) {
        View root = null;
        if (form != null && form instanceof StyleForm) {
            root = buildMsgForm((StyleForm) form, viewParams);
        }
        return root;
    }
    
    private LinearLayout container;
    private View buildMsgForm(final StyleForm form, final Bundle viewParams) {
        View root = null;
        if (form != null && form.getFormStyle() == NdDataConst.FormStyle.MSG_LIST && form instanceof StyleForm10) {
            root = buildMsgContainer((StyleForm10) form, viewParams);
        }
        return root;
    }
    
    private View buildMsgContainer(final StyleForm10 form, final Bundle viewParams) {
        // The container is created on the first bind and reused afterwards, and clearing it stops
        // rows from piling up across rebinds.
        if (container == null) {
            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
        } else {
            container.removeAllViews();
        }
        if (form != null && form.Rows != null && !form.Rows.isEmpty()) {
            int count = form.Rows.size();
            // Only the single row at pageIndex is built. If pageIndex is past the end, no message
            // is added, but the load-more footer is still added.
            if (pageIndex < count) {
                StyleForm.ItemEntity entity = form.Rows.get(pageIndex);
                if (entity != null && entity instanceof StyleForm10.MsgEntity) {
                    boolean last = isLastPosition(pageIndex, count);
                    View child = buildMsgItem((StyleForm10.MsgEntity)entity, last);
                    addRow(container, child);
                }
            }
            addLoadMoreFooter(container);
        }
        return container;
    }
    
    private View buildMsgItem(final StyleForm10.MsgEntity msg, final boolean isLast) {
        View view = View.inflate(getContext(), R.layout.style_msg_list, null);
        if (view != null && msg != null) {
            final View point = view.findViewById(R.id.point);
            // IsRead 0 means unread and shows the dot; any other value keeps the dot's space but
            // hides it.
            point.setVisibility(msg.IsRead == 0 ? View.VISIBLE : View.INVISIBLE);
            TextView title = (TextView) view.findViewById(R.id.title);
            AppUtils.setBoldText(title);
            title.setText(msg.NotificationTitle);
            try {
                TextView time = (TextView)view.findViewById(R.id.time);
                // AddTime is parsed as epoch milliseconds. If it isn't numeric, the error is
                // logged and the time view keeps its layout text instead of breaking the bind.
                time.setText(DateUtils.friendlyTime(new Date(Long.valueOf(msg.AddTime)))); 
            } catch (Exception e) {
                Logger.error(e);
            }
            
            TextView content = (TextView) view.findViewById(R.id.content);
            content.setText(msg.NotificationContent);
            ImageView img = (ImageView) view.findViewById(R.id.img);
            // The image URL gets a size suffix for 150 before loading, and no load callback is
            // passed, so the loader sets the image itself.
            StyleHelper.loadImage(img, "msgImg", StyleZoneManager.appendImageSuffix(msg.ImgUrl, 150), 0, drawablePullover, drawableObserver, null);

            // The divider is removed under the last message so the list doesn't end with a stray
            // line.
            view.findViewById(R.id.driver).setVisibility(isLast ? View.GONE : View.VISIBLE);
            
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Only the dot on screen is hidden; msg.IsRead is not changed here, so a later
                	// rebind shows the dot again unless the data is refreshed.
                	point.setVisibility(View.INVISIBLE);
                    AppUtils.openUrl(getActivity(), msg.DetailHref);
                }
            });
        }
        return view;
    }
    
    private void addRow(LinearLayout container, View child) {
        if (container != null && child != null) {
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            container.addView(child, childParams);
        }
    }
}
