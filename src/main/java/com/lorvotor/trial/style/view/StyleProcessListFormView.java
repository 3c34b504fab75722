/*
 * Renders one trial-process entry from a process-list form as a card with image, title, price,
 * state text, an optional countdown and a row of up to three buttons that depends on the entry's
 * state. onBindData replaces the countdown timer, then dispatchForm and buildProcessListForm
 * accept only a StyleForm9 whose style is PROCESS_LIST, and buildProcessList picks the row at
 * pageIndex and hands it to buildProcessItem. That method inflates the card, creates the holder in
 * bindItemViews, binds text and countdown in bindItem, then lets the process ID choose one of the
 * bind*Actions helpers. The holder and timer are shared state: the timer's listener writes into
 * whichever card the holder last pointed at, and onDestroy cancels the timer and drops the holder.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.Goods.AppealListActivity;
import com.lorvotor.trial.Goods.AppraiseActivity;
import com.lorvotor.trial.Goods.AppraiseReportActivity;
import com.lorvotor.trial.Goods.CountDownManager;
import com.lorvotor.trial.Goods.GoodsDetailActivity;
import com.lorvotor.trial.Goods.GoodsType;
import com.lorvotor.trial.Goods.OrderNumActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.home.HomeDataPresenter;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm9;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.DateUtils;
import com.solmevo.trial.util.Logger;

import java.util.Date;

public class StyleProcessListFormView extends FormView {

    /**
     * Reused across binds: buildProcessList clears its children instead of allocating a new
     * layout, so it holds only the current card plus whatever addLoadMoreFooter appends.
     */
    private LinearLayout container;
    /**
     * Points at the views of the most recently built card; created in bindItemViews, cleared at
     * the start of buildProcessList and in onDestroy, and read by the countdown listener, which
     * does nothing while it is null.
     */
    private StyleProcessListFormView.ProcessListHolder holder;
    /**
     * Replaced on every bind by onBindData; bindItem cancels it and restarts it with the
     * milliseconds left until the entity's deadline.
     */
    private CountDownManager countdownTimer;
    /**
     * Runs on each timer tick: hides the countdown text once the timer reports it stopped,
     * otherwise shows it, and formats the text only when exactly three time parts arrive, so a
     * tick of another shape leaves the previous text in place.
     */
    private CountDownManager.TickListener countdownListener = new CountDownManager.TickListener() {
        @Override
        public void onCountdownUpdate(String[] times, boolean isStop, long milliseconds) {
            if(holder != null && holder.countdownText != null){
                holder.countdownText.setVisibility(isStop ? View.GONE : View.VISIBLE);
                if(times != null && times.length == 3){
                    holder.countdownText.setText(getResources().getString(R.string.trial_cound_down, times[0], times[1], times[2]));
                }
            }
        }
    };

    public StyleProcessListFormView(Context context) {
        super(context);
    }

    public StyleProcessListFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Marks this view as the renderer for PROCESS_LIST forms; buildProcessListForm checks the same
     * style before building anything.
     */
    @Override
    public Enum<?> getType() {
        return NdDataConst.FormStyle.PROCESS_LIST;
    }

    @Override
    public void onBeforeBind() {
        super.onBeforeBind();
    }

    @Override
    public <E> void onPostBind(E data, Bundle param) {
        if(data != null && data instanceof StyleForm){

        }
    }

    /**
     * Cancelling the timer and nulling the holder together stop late ticks from writing into a
     * card that is being torn down.
     */
    @Override
    public void onDestroy() {
        if(countdownTimer != null){
            countdownTimer.cancel();
        }
        holder = null;
        super.onDestroy();
    }

    @Override
    protected <E> void onBindData(E data, final Bundle param) {
        super.onBindData(data, param);

        // A new CountDownManager is created on every bind, and the old one is cancelled before it
        // is dropped. bindItem only cancels the instance that exists at bind time.
        if(countdownTimer != null){
            countdownTimer.cancel();
        }
        countdownTimer = new CountDownManager(1, countdownListener);

        // The dispatch chain returns null for a form of another style or subtype, and that null is
        // passed on to setItemListView as it is.
        final View formView = dispatchForm((StyleForm) data, param);
        setItemListView(formView, new FrameLayout.LayoutParams(-1, -2));
    }

    /**
     * Returns null for a null form, otherwise whatever buildProcessListForm builds.
     */
    private  <E> View dispatchForm(StyleForm formData, Bundle param) {
        View view = null;
        if (formData != null && formData instanceof StyleForm) {
            view = buildProcessListForm((StyleForm) formData, param);
        }
        return view;
    }

    /**
     * Returns null unless the form's style is PROCESS_LIST and it is a StyleForm9, the only
     * subtype this view lays out.
     */
    private View buildProcessListForm(StyleForm formData, Bundle param) {
        View view = null;
        if(formData == null || formData.getFormStyle() != NdDataConst.FormStyle.PROCESS_LIST){
            return null;
        }

        if(formData instanceof StyleForm9){
            view = buildProcessList((StyleForm9) formData, param);
        }
        return view;
    }

    /**
     * Builds at most one card, for the row at pageIndex. Example: with three rows and pageIndex 1
     * it builds Rows.get(1) with isLastPosition(1, 3) as the divider flag; with pageIndex 3 it
     * builds no card but still appends the footer. Null or empty rows return the cleared container
     * with neither card nor footer.
     */
    private View buildProcessList(StyleForm9 formData, Bundle param){
        if(container == null){
            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
        }else{
            container.removeAllViews();
        }
        // Dropping the holder first means a bind that builds no card leaves the countdown listener
        // nothing to update.
        holder = null;
        if(formData != null && formData.Rows != null && !formData.Rows.isEmpty()){
            int size = formData.Rows.size();
            if(pageIndex < size) {
                StyleForm.ItemEntity entity = formData.Rows.get(pageIndex);
                // A row of any other entity type gets no card, though the footer is still added.
                if(entity != null && entity instanceof StyleForm9.ProcessEntity) {
                    View itemView = buildProcessItem((StyleForm9.ProcessEntity) entity, isLastPosition(pageIndex, size));
                    addItemView(container, itemView);
                }

            }
            addLoadMoreFooter(container);
        }
        return container;
    }

    /**
     * Order matters: bindItemViews must run before bindItem and the action binders, because they
     * all read the holder it creates.
     */
    private View buildProcessItem(final StyleForm9.ProcessEntity entity, boolean isLast){
        View view = View.inflate(getContext(), R.layout.style_process_list, null);
        if(view != null && entity != null){
            bindItemViews(view);
            bindItem(entity, isLast);
            //处理按钮状态

            if(entity.TrialProcessID == GoodsType.PROCESS_NO_ACTION){
                holder.btnPanel.setVisibility(View.GONE);
            }else if(entity.TrialProcessID == GoodsType.PROCESS_ORDER_NUM){
                // The false/true flag picks the fill-in or edit wording on the order-number button
                // and is passed on as the edit extra.
                bindPendingActions(entity, false);
            }else if(entity.TrialProcessID == GoodsType.PROCESS_EDIT_ORDER_NUM){
                bindPendingActions(entity, true);
            }else if(entity.TrialProcessID == GoodsType.PROCESS_AWAIT_REPORT){
                // Awaiting a report hides the button panel (flag false); the submitted state below
                // reuses this helper with true to show only the view-report button.
                bindReportActions(entity, false);
            }else if(entity.TrialProcessID == GoodsType.PROCESS_SUBMIT_REPORT){
                // Submit and edit states share one helper; true adds the appeal and view-report
                // buttons and opens the appraisal screen in edit mode.
                bindAppraiseActions(entity, false);
            }else if(entity.TrialProcessID == GoodsType.PROCESS_EDIT_REPORT){
                bindAppraiseActions(entity, true);
            }else if(entity.TrialProcessID == GoodsType.PROCESS_REPORT_SUBMITTED){
                bindReportActions(entity, true);
            }else if(entity.TrialProcessID == GoodsType.PROCESS_KEEP_BUTTONS){

            }else if(entity.TrialProcessID == GoodsType.PROCESS_SHOW_DATE){

            }

            // Tapping the card itself opens the goods detail screen; the goods ID goes as a string
            // here, while the other screens receive int extras.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent =new Intent(getActivity(), GoodsDetailActivity.class);
                    intent.putExtra(GoodsDetailActivity.EXTRA_GOODS_ID,  entity.GoodsID + "");
                    getActivity().startActivity(intent);
                }
            });
        }
        return view;
    }

    /**
     * Creates a fresh holder for each inflated card, replacing the previous one, and bolds the
     * name text as part of the lookup.
     */
    private void bindItemViews(View view){
        if(view != null){
            holder = new ProcessListHolder();
            holder.image = (ImageView)view.findViewById(R.id.img);
            holder.nameText = (TextView)view.findViewById(R.id.name);
            AppUtils.setBoldText(holder.nameText);
            holder.trialId  = (TextView)view.findViewById(R.id.trial_id);
            holder.stateText = (TextView)view.findViewById(R.id.stateText);
            holder.price = (TextView)view.findViewById(R.id.price);
            holder.countdownText = (TextView)view.findViewById(R.id.countdownText);

            holder.btnPanel = view.findViewById(R.id.btnPanel);
            holder.btn1Layout = view.findViewById(R.id.btn_1_layout);
            holder.btn1 = (TextView)view.findViewById(R.id.btn_1);
            holder.btn1Point = (TextView)view.findViewById(R.id.btn_1_point);
            holder.btn2Layout = view.findViewById(R.id.btn_2_layout);
            holder.btn2 = (TextView)view.findViewById(R.id.btn_2);
            holder.btn2Point = (TextView)view.findViewById(R.id.btn_2_point);
            holder.btn3 = (TextView)view.findViewById(R.id.btn_3);

            holder.driver = view.findViewById(R.id.driver);
        }
    }

    /**
     * Fills the card's text, image and countdown from the entity; the countdown text is reset and
     * hidden first so a card without a deadline never shows a value left from an earlier tick.
     */
    private void bindItem(final StyleForm9.ProcessEntity entity, boolean isLast){
        if(holder != null && entity != null){
            if(entity.ImgUrls != null && entity.ImgUrls.size() > 0){
                // The first image URL gets a 360 size suffix.
                StyleHelper.loadImage(holder.image, "style2", StyleZoneManager.appendImageSuffix(entity.ImgUrls.get(0),
                        360), 0, drawablePullover, drawableObserver, null);
            }

            // The trial ID is shown after a fixed label prefix.
            holder.trialId.setText("试用编号：" + entity.TrialID);
            holder.nameText.setText(entity.Title);
            holder.price.setText(entity.Price);

            // The state line appears only when the entity carries a non-empty alert title.
            if(TextUtils.isEmpty(entity.AlertTitle)){
                holder.stateText.setVisibility(View.GONE);
            }else{
                holder.stateText.setText(entity.AlertTitle);
                holder.stateText.setVisibility(View.VISIBLE);
            }

            holder.countdownText.setText("");
            holder.countdownText.setVisibility(View.GONE);
            // Countdown is read two ways: for PROCESS_SHOW_DATE it is a millisecond timestamp
            // shown as friendly relative time, for every other state except no-action it is the
            // deadline for the live timer.
            if(entity.TrialProcessID != GoodsType.PROCESS_NO_ACTION && entity.Countdown != null && !TextUtils.isEmpty(entity.Countdown)){
                if(entity.TrialProcessID == GoodsType.PROCESS_SHOW_DATE){
                    holder.countdownText.setText(DateUtils.friendlyTime(new Date(Long.valueOf(entity.Countdown))));
                    holder.countdownText.setVisibility(View.VISIBLE);
                }else{
                    // Parsing is inside the try, so a non-numeric Countdown is only logged and the
                    // timer is not restarted.
                    try {
                        if(countdownTimer != null) {
                            countdownTimer.cancel();
                            // Countdown 为截止时间戳，减去当前时间得到剩余毫秒数
                            long counti = Long.parseLong(entity.Countdown) - System.currentTimeMillis();

                            // Example: a deadline 90000 ms after now gives counti 90000 and calls
                            // start(90000); a deadline already passed gives zero or less, so the
                            // timer stays cancelled.
                            if (counti > 0) {
                                countdownTimer.start(counti);
                            }
                        }
                    }catch(Exception ex){
                        Logger.error(ex);
                    }
                }
            }

            // The divider under the card is hidden only for the last position.
            holder.driver.setVisibility(isLast ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows the pending-order buttons: give-up only when a give-up link exists (otherwise btn1's
     * layout keeps the inflated layout's visibility), appeal with the entity's appeal count as a
     * badge, and the order-number button whose label and edit extra both follow isLate.
     */
    private void bindPendingActions(final StyleForm9.ProcessEntity entity, final boolean isLate){
        if(holder != null && entity != null){
            holder.btnPanel.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(entity.GiveUpHref)){
                holder.btn1Layout.setVisibility(View.VISIBLE);
                holder.btn1.setText("放弃");
                holder.btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmGiveUp(entity.GiveUpHref);
                    }
                });
            }

            holder.btn2Layout.setVisibility(View.VISIBLE);
            HomeDataPresenter.setBadgeText(holder.btn2Point, entity.AllegeNum);
            holder.btn2.setText("申诉");
            holder.btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppealListActivity.start(getActivity(), entity.GoodsID, entity.TrialProcessID);
                }
            });

            holder.btn3.setText(isLate ? R.string.edit_trial_order_num : R.string.trial_order_num);
            holder.btn3.setVisibility(View.VISIBLE);
            holder.btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOrderNum(entity.GoodsID, entity.TrialID, isLate);
                }
            });
        }
    }

    /**
     * With isShow false the whole panel is hidden; with true only the middle button remains,
     * opening the appraisal report, and btn3 is hidden.
     */
    private void bindReportActions(final StyleForm9.ProcessEntity entity, boolean isShow){
        if(holder != null && entity != null){
            if(isShow){
                holder.btnPanel.setVisibility(View.VISIBLE);
                holder.btn1Layout.setVisibility(View.GONE);
                holder.btn2Layout.setVisibility(View.VISIBLE);
                holder.btn2.setText("查看评价报告");
                holder.btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAppraiseReport(entity.GoodsID, entity.TrialID);
                    }
                });
                holder.btn3.setVisibility(View.GONE);
            }else{
                holder.btnPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both modes end with btn3 opening the appraisal screen with isLate as its edit flag plus the
     * shop type; isLate adds an appeal button with badge and a view-report button, otherwise btn1
     * is hidden and the middle button opens the assessment-report help page.
     */
    private void bindAppraiseActions(final StyleForm9.ProcessEntity entity, final boolean isLate){
        if(holder != null && entity != null){
            holder.btnPanel.setVisibility(View.VISIBLE);
            if(isLate){
                holder.btn1Layout.setVisibility(View.VISIBLE);
                HomeDataPresenter.setBadgeText(holder.btn1Point, entity.AllegeNum);
                holder.btn1.setText("申诉");
                holder.btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppealListActivity.start(getActivity(), entity.GoodsID, entity.TrialProcessID);
                    }
                });

                holder.btn2Layout.setVisibility(View.VISIBLE);
                holder.btn2.setText("查看评价报告");
                holder.btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAppraiseReport(entity.GoodsID, entity.TrialID);
                    }
                });

                holder.btn3.setText("修改评价报告");
            }else{
                holder.btn1Layout.setVisibility(View.GONE);
                holder.btn2Layout.setVisibility(View.VISIBLE);
                holder.btn2.setText("评价报告须知");
                holder.btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openUrl(getActivity(), ApiUrls.HELP_ASSESSMENT_REPORT_URL);
                    }
                });

                holder.btn3.setText("提交评价报告");
            }
            holder.btn3.setVisibility(View.VISIBLE);
            holder.btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppraise(entity.GoodsID, entity.TrialID, isLate, entity.ShopType);
                }
            });
        }
    }

    /**
     * Asks for confirmation first; only the positive button follows the give-up link through
     * AppUtils.openUrl, and the negative one just dismisses.
     */
    private void confirmGiveUp(final String giveUpHref){
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
        builder.setMessage("确定要放弃当前试用资格吗？");
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.openUrl(getActivity(), giveUpHref);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show2();
    }

    /**
     * Opens the order-number screen with int goods and trial IDs and the edit flag.
     */
    private void openOrderNum(int goodsId, int trialId, boolean isEdit){
        Intent intent =new Intent(getActivity(), OrderNumActivity.class);
        intent.putExtra(OrderNumActivity.EXTRA_GOODS_ID,  goodsId);
        intent.putExtra(OrderNumActivity.EXTRA_TRIAL_ID,  trialId);
        intent.putExtra(OrderNumActivity.EXTRA_IS_EDIT,  isEdit);
        getActivity().startActivity(intent);
    }

    /**
     * Opens the appraisal screen; isEdit and shopType come from the entity's state and shop type
     * in bindAppraiseActions.
     */
    private void openAppraise(int goodsId, int trialId, boolean isEdit, int shopType){
        Intent intent =new Intent(getActivity(), AppraiseActivity.class);
        intent.putExtra(AppraiseActivity.EXTRA_GOODS_ID,  goodsId);
        intent.putExtra(AppraiseActivity.EXTRA_TRIAL_ID,  trialId);
        intent.putExtra(AppraiseActivity.EXTRA_IS_EDIT,  isEdit);
        intent.putExtra(AppraiseActivity.EXTRA_SHOP_TYPE,  shopType);
        getActivity().startActivity(intent);
    }

    /**
     * Opens the read-only appraisal report for the given goods and trial.
     */
    private void openAppraiseReport(int goodsId, int trialId){
        Intent intent =new Intent(getActivity(), AppraiseReportActivity.class);
        intent.putExtra(AppraiseReportActivity.EXTRA_GOODS_ID,  goodsId);
        intent.putExtra(AppraiseReportActivity.EXTRA_TRIAL_ID,  trialId);
        getActivity().startActivity(intent);
    }

    /**
     * Adds the card at MATCH_PARENT width and WRAP_CONTENT height; a null container or card is
     * ignored.
     */
    private void addItemView(LinearLayout container, View itemView){
        if(container != null && itemView != null){
            container.addView(itemView, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Holds one card's views, filled by bindItemViews and read by bindItem, the action binders and
     * the countdown listener.
     */
    public static class ProcessListHolder{
        public ImageView image;
        public TextView nameText;
        public TextView stateText;
        public TextView trialId;
        public TextView price;
        public TextView countdownText;

        public View btnPanel;
        public View btn1Layout;
        public TextView btn1;
        public TextView btn1Point;
        public View btn2Layout;
        public TextView btn2;
        public TextView btn2Point;
        public TextView btn3;
        public View driver;
    }
}
