/*
 * Shows a promotion-income screen: a header of income figures and a list of team tribute rows that
 * can be paged. onCreate builds the header and list, then starts two independent requests through
 * one DataPullover: loadIncome fills the header, and selectFilter picks the initial group and
 * order and calls loadTributeList. Header taps change the shared filter fields selectedGroup,
 * orderType and orderDirection. Each change reloads page 1. Scrolling to the end loads the next
 * page, and a pull-to-refresh reloads page 1. Results go through showTributeList into
 * TributeAdapter, which shows a single placeholder row whenever it holds no items.
 */
package com.lorvotor.trial.promotion;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.ImageTask;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.netprotocol.PromotionIncomeData;
import com.lorvotor.trial.netprotocol.TributeListData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.DateUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.UrlUtils;
import com.lorvotor.trial.view.MetaRefreshGroup;
import com.lorvotor.trial.view.RefreshGroup;
import com.lorvotor.trial.view.SpecialListView;

import java.util.ArrayList;
import java.util.Date;

public class PromotionIncomeActivity extends BaseActivity implements View.OnClickListener {

    private MetaRefreshGroup refreshGroup;
    private SpecialListView listView;
    private TributeAdapter adapter;

    private DataPullover pullover;

    /**
     * 1-based page number sent to the list request. It is reset to 1 for a fresh load, increased
     * for load-more, and put back when a load-more fails.
     */
    private int pageIndex = 1;

    /**
     * Last header payload with status 10000. It stays null until that arrives, so tip taps before
     * then do nothing.
     */
    private PromotionIncomeData incomeData;
    private TributeListData tributeListData;

    /**
     * The call order matters. initData must create the adapter before initViews attaches it.
     * initViews must look up the header views before selectFilter styles them. The first
     * selectFilter(0, 0, 0, true) runs only because selectedGroup starts at -1, so the group
     * always counts as changed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_listview);
        TitleBarHelper.a(findViewById(R.id.titleBar));
        initData();
        initViews();
        loadIncome();
        selectFilter(0, 0, 0, true);
    }

    /**
     * Starts the adapter with null items, so getCount returns 1 and the list shows the empty
     * placeholder until the first page arrives.
     */
    private void initData() {
        pullover = new DataPullover();
        pageIndex = 1;
        adapter = new TributeAdapter(PromotionIncomeActivity.this);
        adapter.setItems(null);
    }

    /**
     * inflateHeader must run before addHeaderView, because it is what assigns headerView.
     */
    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(this);
        TextView name_label = (TextView) findViewById(R.id.name_label);
        name_label.setText("我的推广收益");
        inflateHeader();
        refreshGroup = (MetaRefreshGroup) findViewById(R.id.refreshGroup);
        refreshGroup.setBackgroundResource(R.color.common_background);
        refreshGroup.setMode(0);
        refreshGroup.hideError();
        refreshGroup.hideLoading();
        refreshGroup.resetState();
        refreshGroup.setOnHeaderViewRefreshListener(refreshListener);
        listView = (SpecialListView) findViewById(R.id.listView);
        listView.setRefreshGroup(refreshGroup);
        listView.addHeaderView(headerView);
        listView.setBackgroundResource(R.color.common_background);
        listView.setFastScrollEnabled(true);
        listView.setSelector(getResources().getDrawable(R.color.transparent));
        listView.setDivider(getResources().getDrawable(R.color.transparent));
        listView.setDividerHeight(0);
        listView.setFadingEdgeLength(0);
        listView.setCacheColorHint(0);
        listView.setFooterDividersEnabled(true);
        listView.setOnScrollStateListener(scrollListener);

        // Attaches the adapter once. showTributeList repeats the same null-adapter check, so a
        // second setAdapter never happens.
        if (listView != null && listView.getAdapter() == null && adapter != null) {
            listView.setAdapter(adapter);
        }
    }

    private TextView income, preSettlement, thisForecast, lastForecast, dayPaymentNum, dayEstimateCommission,
            yesterdayPaymentNum, yesterdayEstimateCommission, alliesIncome, alliesPreSettlement,
            alliesThisForecast, alliesLastForecast, apprenticeNum, discipleNum;

    /**
     * Caches every header TextView that bindIncome writes and every indicator that selectFilter
     * styles. It also routes each tip label and filter panel to onClick, so these fields must be
     * set before either of those methods runs.
     */
    private void inflateHeader() {
        headerView = View.inflate(this, R.layout.layout_promotion_income, null);
        income = (TextView) headerView.findViewById(R.id.income);
        incomeTip = (TextView) headerView.findViewById(R.id.incomeTip);
        preSettlement = (TextView) headerView.findViewById(R.id.preSettlement);
        headerView.findViewById(R.id.preSettlementTip).setOnClickListener(this);
        thisForecast = (TextView) headerView.findViewById(R.id.thisForecast);
        headerView.findViewById(R.id.thisForecastTip).setOnClickListener(this);
        lastForecast = (TextView) headerView.findViewById(R.id.lastForecast);
        headerView.findViewById(R.id.lastForecastTip).setOnClickListener(this);
        dayPaymentNum = (TextView) headerView.findViewById(R.id.dayPaymentNum);
        headerView.findViewById(R.id.dayPaymentNumTip).setOnClickListener(this);
        dayEstimateCommission = (TextView) headerView.findViewById(R.id.dayEstimateCommission);
        headerView.findViewById(R.id.dayEstimateCommissionTip).setOnClickListener(this);
        yesterdayPaymentNum = (TextView) headerView.findViewById(R.id.yesterdayPaymentNum);
        headerView.findViewById(R.id.yesterdayPaymentNumTip).setOnClickListener(this);
        yesterdayEstimateCommission = (TextView) headerView.findViewById(R.id.yesterdayEstimateCommission);
        headerView.findViewById(R.id.yesterdayEstimateCommissionTip).setOnClickListener(this);
        alliesIncome = (TextView) headerView.findViewById(R.id.alliesIncome);
        alliesIncomeTip = (TextView) headerView.findViewById(R.id.alliesIncomeTip);
        alliesPreSettlement = (TextView) headerView.findViewById(R.id.alliesPreSettlement);
        headerView.findViewById(R.id.alliesPreSettlementTip).setOnClickListener(this);
        alliesThisForecast = (TextView) headerView.findViewById(R.id.alliesThisForecast);
        headerView.findViewById(R.id.alliesThisForecastTip).setOnClickListener(this);
        alliesLastForecast = (TextView) headerView.findViewById(R.id.alliesLastForecast);
        headerView.findViewById(R.id.alliesLastForecastTip).setOnClickListener(this);
        apprenticeNum = (TextView) headerView.findViewById(R.id.apprenticeNum);
        apprenticeLine = headerView.findViewById(R.id.apprenticeLine);
        discipleNum = (TextView) headerView.findViewById(R.id.discipleNum);
        discipleLine = headerView.findViewById(R.id.discipleLine);
        headerView.findViewById(R.id.apprenticePanel).setOnClickListener(this);
        headerView.findViewById(R.id.disciplePanel).setOnClickListener(this);

        headerView.findViewById(R.id.timeTypePanel).setOnClickListener(this);
        timeTypeTitle = (TextView) headerView.findViewById(R.id.timeTypeTitle);
        timeUpIcon = (ImageView) headerView.findViewById(R.id.time_up);
        timeDownIcon = (ImageView) headerView.findViewById(R.id.time_down);
        headerView.findViewById(R.id.incomeTypePanel).setOnClickListener(this);
        incomeTypeTitle = (TextView) headerView.findViewById(R.id.incomeTypeTitle);
        incomeUpIcon = (ImageView) headerView.findViewById(R.id.income_up);
        incomeDownIcon = (ImageView) headerView.findViewById(R.id.income_down);
    }

    /**
     * Requests the header figures once, with no parameters besides the signed API URL. A failure
     * or a non-10000 status leaves the header as inflated, because the error overload is empty.
     */
    private void loadIncome() {
        if (pullover != null) {
            pullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, ApiUrls.API_2018_URL),
                    PromotionIncomeData.class, null, null, new DataCallback<PromotionIncomeData>() {

                        @Override
                        public void onResult(PromotionIncomeData data, DataPullover.PullOptions options) {
                            // Any status other than 10000, or a null body, is passed to the int
                            // overload as error code 0.
                            if (data != null && data.BaseStatusCode == 10000) {
                                incomeData = data;
                                bindIncome();
                            } else {
                                onResult(0, options);
                            }
                        }

                        @Override
                        public void onResult(int result, DataPullover.PullOptions options) {
                        }
                    }, true);
        }
    }

    /**
     * Amounts get a currency prefix and the two member counts get a unit suffix. The tip text is
     * shown as received, so a null field shows empty text.
     */
    private void bindIncome() {
        if (incomeData != null) {
            income.setText("¥" + incomeData.Income);
            incomeTip.setText(incomeData.IncomeTip);
            preSettlement.setText("¥" + incomeData.PreSettlement);
            thisForecast.setText("¥" + incomeData.ThisForecast);
            lastForecast.setText("¥" + incomeData.LastForecast);
            dayPaymentNum.setText("" + incomeData.DayPaymentNum);
            dayEstimateCommission.setText("¥" + incomeData.DayEstimateCommission);
            yesterdayPaymentNum.setText("" + incomeData.YesterdayPaymentNum);
            yesterdayEstimateCommission.setText("¥" + incomeData.YesterdayEstimateCommission);
            alliesIncome.setText("¥" + incomeData.AlliesIncome);
            alliesIncomeTip.setText(incomeData.AlliesIncomeTip);
            alliesPreSettlement.setText("¥" + incomeData.AlliesPreSettlement);
            alliesThisForecast.setText("¥" + incomeData.AlliesThisForecast);
            alliesLastForecast.setText("¥" + incomeData.AlliesLastForecast);

            apprenticeNum.setText(incomeData.ApprenticeNum + "人");
            discipleNum.setText(incomeData.DiscipleNum + "人");
        }
    }

    /**
     * A pull-down reloads only page 1 of the tribute list with the current filter. The header
     * figures are not fetched again.
     */
    private RefreshGroup.RefreshListener refreshListener = new RefreshGroup.RefreshListener() {
        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onRefresh() {
            loadTributeList(false);
        }
    };

    private View headerView;
    private TextView incomeTip;
    private TextView alliesIncomeTip;
    private View apprenticeLine;
    private View discipleLine;

    private TextView timeTypeTitle;
    private ImageView timeUpIcon;
    private ImageView timeDownIcon;

    private TextView incomeTypeTitle;
    private ImageView incomeUpIcon;
    private ImageView incomeDownIcon;

    /**
     * A click goes on only when AppUtils.isStatePair accepts the view's hashCode with 1000. Tip
     * labels open the matching text from incomeData. The group panels pass change=true, so tapping
     * the group already shown does nothing. The sort panels pass change=false, so tapping the
     * active sort again flips its direction.
     */
    @Override
    public void onClick(View v) {
        if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
            return;
        }
        switch (v.getId()) {
            case R.id.common_back:
                finish();
                break;

            case R.id.preSettlementTip:
                if (incomeData != null) {
                    showTipDialog(incomeData.PreSettlementTip);
                }
                break;
            case R.id.thisForecastTip:
                if (incomeData != null) {
                    showTipDialog(incomeData.ThisForecastTip);
                }
                break;
            case R.id.lastForecastTip:
                if (incomeData != null) {
                    showTipDialog(incomeData.LastForecastTip);
                }
                break;
            case R.id.dayPaymentNumTip:
                if (incomeData != null) {
                    showTipDialog(incomeData.DayPaymentNumTip);
                }
                break;
            case R.id.dayEstimateCommissionTip:
                if (incomeData != null) {
                    showTipDialog(incomeData.DayEstimateCommissionTip);
                }
                break;
            case R.id.yesterdayPaymentNumTip:
                if (incomeData != null) {
                    // The yesterday payment-count label opens YesterdayOrderNumTip, a differently
                    // named field from its label.
                    showTipDialog(incomeData.YesterdayOrderNumTip);
                }
                break;
            case R.id.yesterdayEstimateCommissionTip:
                if (incomeData != null) {
                    showTipDialog(incomeData.YesterdayEstimateCommissionTip);
                }
                break;
            case R.id.alliesPreSettlementTip:
                if (incomeData != null) {
                    showTipDialog(incomeData.AlliesPreSettlementTip);
                }
                break;
            case R.id.alliesThisForecastTip:
                if (incomeData != null) {
                    showTipDialog(incomeData.AlliesThisForecastTip);
                }
                break;
            case R.id.alliesLastForecastTip:
                if (incomeData != null) {
                    showTipDialog(incomeData.AlliesLastForecastTip);
                }
                break;
            case R.id.apprenticePanel:
                // The current order values are passed along, but selectFilter resets order to 0/0
                // whenever the group actually changes.
                selectFilter(0, orderType, orderDirection, true);
                break;
            case R.id.disciplePanel:
                selectFilter(1, orderType, orderDirection, true);
                break;
            case R.id.timeTypePanel:
                selectFilter(selectedGroup, 0, orderDirection, false);
                break;
            case R.id.incomeTypePanel:
                selectFilter(selectedGroup, 1, orderDirection, false);
                break;
        }

    }

    /**
     * The pullover is cancelled and nulled before the superclass call. Every load method checks
     * for null first, so callbacks or refreshes after this point start no request.
     */
    @Override
    protected void onDestroy() {
        if (pullover != null) {
            pullover.cancel();
            pullover = null;
        }
        super.onDestroy();
    }

    /**
     * A null or empty tip shows no dialog. The only button closes the dialog.
     */
    private void showTipDialog(String tips) {
        if (!TextUtils.isEmpty(tips)) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setMessage(tips);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show2();
        }
    }

    /**
     * All three start at -1, which matches no real group, so the first selectFilter call always
     * takes the group-changed branch.
     */
    private int selectedGroup = -1;
    private int orderType = -1;
    private int orderDirection = -1;

    /**
     * Folds a tap into the filter state, restyles the header and reloads page 1. Example: with
     * group 0, type 0 and direction 0, a time tap calls (0, 0, 0, false). The type is the same, so
     * the direction becomes 1. An income tap then calls (0, 1, 1, false). The type differs, so it
     * becomes 1 and the direction resets to 0. Switching to group 1 resets both to 0.
     */
    private void selectFilter(int group, int orderType, int direction, boolean change) {
        // With change set, picking the group already selected returns before any restyling or
        // reload.
        if (change && selectedGroup == group) {
            return;
        }
        if (selectedGroup != group) {
            selectedGroup = group;
            this.orderType = 0;
            this.orderDirection = 0;
        } else {
            if (this.orderType != orderType) {
                this.orderType = orderType;
                this.orderDirection = 0;
            } else {
                // The new direction comes from the direction argument, not the field. Every caller
                // passes the current orderDirection, so this toggles 0 and 1.
                this.orderDirection = (direction == 0) ? 1 : 0;
            }
        }

        // INVISIBLE rather than GONE keeps the underline's space, so the panel layout does not
        // shift between groups.
        apprenticeLine.setVisibility((selectedGroup == 0) ? View.VISIBLE : View.INVISIBLE);
        discipleLine.setVisibility((selectedGroup == 1) ? View.VISIBLE : View.INVISIBLE);

        // Only the active sort column is highlighted. Its up arrow is selected for direction 0 and
        // its down arrow for direction 1. Both arrows of the other column are set to normal.
        if (this.orderType == 0) {
            timeTypeTitle.setTextColor(getResources().getColor(R.color.common_high_light));
            timeUpIcon.setImageResource((this.orderDirection == 0) ? R.drawable.ic_up_sel : R.drawable.ic_up_nor);
            timeDownIcon.setImageResource((this.orderDirection == 1) ? R.drawable.ic_down_sel : R.drawable.ic_down_nor);

            incomeTypeTitle.setTextColor(getResources().getColor(R.color.common_title_color));
            incomeUpIcon.setImageResource(R.drawable.ic_up_nor);
            incomeDownIcon.setImageResource(R.drawable.ic_down_nor);
        } else {
            timeTypeTitle.setTextColor(getResources().getColor(R.color.common_title_color));
            timeUpIcon.setImageResource(R.drawable.ic_up_nor);
            timeDownIcon.setImageResource(R.drawable.ic_down_nor);

            incomeTypeTitle.setTextColor(getResources().getColor(R.color.common_high_light));
            incomeUpIcon.setImageResource((this.orderDirection == 0) ? R.drawable.ic_up_sel : R.drawable.ic_up_nor);
            incomeDownIcon.setImageResource((this.orderDirection == 1) ? R.drawable.ic_down_sel : R.drawable.ic_down_nor);
        }

        loadTributeList(false);
    }

    /**
     * When appendData is true this fetches the next page, otherwise page 1. The filter fields are
     * sent as apprenticetype, ordertype and orderid, and the page size is fixed at 10. The
     * callbacks capture appendData, so each response knows whether to replace or extend the list.
     */
    private void loadTributeList(final boolean appendData) {
        if (pullover != null) {
            if (appendData) {
                ++pageIndex;
            } else {
                pageIndex = 1;
            }

            // Example: group 1, type 0, direction 1 on the first load gives
            // "&apprenticetype=1&ordertype=0&orderid=1&pageindex=1&pagesize=10" after the base
            // URL. The signed form of that URL is what gets fetched.
            StringBuffer buffer = new StringBuffer(ApiUrls.API_3005_URL).
                    append("&apprenticetype=").append(selectedGroup)
                    .append("&ordertype=").append(orderType)
                    .append("&orderid=").append(orderDirection)
                    .append("&pageindex=").append(pageIndex)
                    .append("&pagesize=").append(10);

            pullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, buffer.toString()),
                    TributeListData.class, null, null,
                    new DataCallback<TributeListData>() {

                        @Override
                        public void onResult(TributeListData data, DataPullover.PullOptions options) {
                            // The list footer's loading state is cleared only for load-more
                            // responses. The refresh header's loading state is cleared for both
                            // kinds.
                            if (appendData && listView != null) {
                                listView.hideLoading();
                            }

                            if (refreshGroup != null) {
                                refreshGroup.hideLoading();
                                if (!appendData && refreshGroup.isLoadMoreFailed()) {
                                    refreshGroup.showLoadMoreFailed();
                                }
                            }
                            if (data != null && data.BaseStatusCode == 10000) {
                                showTributeList(data, appendData);
                            } else {
                                // A null body or a non-10000 status reuses the error path below
                                // with code 0, so the page rollback also applies there.
                                onResult(0, options);
                            }

                        }

                        @Override
                        public void onResult(int errorCode, DataPullover.PullOptions options) {
                            // A failed load-more puts pageIndex back, so the next attempt asks for
                            // the same page again. For example, page 2 is loaded, the request for
                            // page 3 fails, and pageIndex returns to 2.
                            if (appendData) {
                                if (listView != null) {
                                    listView.hideLoading();
                                }
                                --pageIndex;
                            } else {
                                if (refreshGroup.isLoadMoreFailed()) {
                                    refreshGroup.showLoadMoreFailed();
                                }
                            }
                        }
                    }, true);
        }
    }

    /**
     * onLoadMore is the only path that calls loadTributeList(true).
     */
    private SpecialListView.OnScrollStateListener scrollListener = new SpecialListView.OnScrollStateListener() {

        @Override
        public void onLoadMore() {
            //加载更多
            loadTributeList(true);
        }

        @Override
        public void onScrollStateChanged3(AbsListView view, int scrollState) {
        }
    };

    /**
     * Applies a successful page. A full page of 10 rows keeps load-more on, and fewer rows turns
     * it off as the last page. An empty result on a fresh load clears the adapter to show the
     * placeholder. An empty load-more page keeps the rows already shown. Both empty cases turn
     * load-more off.
     */
    private void showTributeList(TributeListData data, boolean appendData) {
        if (refreshGroup != null) {
            refreshGroup.hideError();
            refreshGroup.resetState();
            refreshGroup.hideLoading();
        }
        TributeListData list = data;
        if (list != null) {
            this.tributeListData = list;
            if (null != list.Rows && !list.Rows.isEmpty()) {

                if (refreshGroup != null) {
                    // The 10 here must match the pagesize that loadTributeList sends, or the
                    // last-page test misfires. This block runs only when refreshGroup is set.
                    if (list.Rows.size() < 10) {
                        if (listView != null) {
                            listView.loadMoreEnabled = (false);
                        }
                    } else {
                        if (listView != null) {
                            listView.loadMoreEnabled = (true);
                        }
                    }
                }

                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }

                if (adapter == null) {
                    adapter = new TributeAdapter(PromotionIncomeActivity.this);
                }

                if (listView != null && listView.getAdapter() == null) {
                    listView.setAdapter(adapter);
                }

                // setItems keeps the response's own list object, so later appendItems calls add
                // rows into that same list.
                if (appendData) {
                    adapter.appendItems(list.Rows);
                } else {
                    adapter.setItems(list.Rows);
                }

                adapter.notifyDataSetChanged();
            } else {
                if (!appendData) {
                    adapter.setItems(null);
                    adapter.notifyDataSetChanged();
                }

                if (listView != null) {
                    listView.loadMoreEnabled = (false);
                }
            }
        }
    }

    /**
     * Row view cache kept in each item view's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public static class TributeViewHolder extends ImageTask {
        public TextView userName;
        public ImageView promotionIcon;
        public TextView creatTime;
        public TextView accumulativeTribute;
        public TextView lastTribute;
        public TextView thisTribute;

        public View driverLine;
    }

    /**
     * Backs the tribute list. It holds either no items, which shows one placeholder row, or the
     * rows received so far.
     */
    public class TributeAdapter extends BaseAdapter {

        private Activity activity;
        private ArrayList<TributeListData.TributeItem> items;

        public TributeAdapter(Activity activity) {
            this.activity = activity;
        }

        public void setItems(ArrayList<TributeListData.TributeItem> item) {
            items = item;
        }

        /**
         * Creates the list on first use. The caller passes only non-empty row lists, because
         * addAll would throw on null.
         */
        public void appendItems(ArrayList<TributeListData.TributeItem> item) {
            if (items == null) {
                items = new ArrayList<TributeListData.TributeItem>();
            }
            items.addAll(item);
        }

        @Override
        public int getCount() {
            // Returns 1 for a null or empty list so the placeholder row shows. Any other count is
            // the real row count.
            return (items != null && !items.isEmpty()) ? items.size() : 1;
        }

        public TributeListData.TributeItem getTributeItem(int position) {
            // Returns null for any position out of range, including the placeholder's position 0
            // when there are no items.
            return (items != null && (position >= 0 && position < items.size())) ? items.get(position) : null;
        }

        @Override
        public Object getItem(int position) {
            return getTributeItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds either the placeholder or a tribute row. The placeholder is inflated fresh each
         * time and never gets a holder tag. When items arrive, the tag check below therefore
         * inflates a real row instead of reusing the placeholder view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TributeViewHolder holder = null;
            if (items == null || items.isEmpty()) {
                convertView = View.inflate(activity, R.layout.item_none_content, null);
                convertView.setBackgroundResource(R.color.common_white);
                convertView.findViewById(R.id.noneImg).setVisibility(View.GONE);
                // Both spacer views get a minimum height of 80 dp, converted to pixels, to size
                // the placeholder row.
                convertView.findViewById(R.id.noneView0).setMinimumHeight(AppUtils.dpToPx(80.0F));
                convertView.findViewById(R.id.noneView1).setMinimumHeight(AppUtils.dpToPx(80.0F));
                ((TextView) convertView.findViewById(R.id.nonetext)).setText("暂无团队贡金");
                return convertView;
            }

            if (convertView == null || convertView.getTag() == null) {
                holder = new TributeViewHolder();
                convertView = View.inflate(activity, R.layout.item_tribute, null);
                convertView.setTag(holder);
                holder.userName = (TextView) convertView.findViewById(R.id.userName);
                holder.promotionIcon = (ImageView) convertView.findViewById(R.id.icPromotion);
                holder.creatTime = (TextView) convertView.findViewById(R.id.creatTime);
                holder.accumulativeTribute = (TextView) convertView.findViewById(R.id.accumulativeTribute);
                holder.lastTribute = (TextView) convertView.findViewById(R.id.lastTribute);
                holder.thisTribute = (TextView) convertView.findViewById(R.id.thisTribute);
                holder.driverLine = convertView.findViewById(R.id.driver);
            } else {
                Object tag = convertView.getTag();
                // Only a tag holding a TributeViewHolder is reused. Any other tag leaves holder
                // null, and the view is returned unbound.
                if (tag != null && tag instanceof TributeViewHolder) {
                    holder = (TributeViewHolder) tag;
                }
            }

            if (holder == null) {
                return convertView;
            }

            TributeListData.TributeItem item = getTributeItem(position);
            if (item != null) {
                holder.userName.setText(item.UserName);

                holder.promotionIcon.setImageResource(item.PromotionRole == 1 ? R.drawable.ic_champions : R.drawable.ic_agency);
                try {
                    // CreatTime is parsed as epoch milliseconds and shown in minutes format. A
                    // null or non-numeric value throws, which is logged, and then the time text is
                    // not set.
                    String timeDate = DateUtils.formatDate("yyyy-MM-dd HH:mm", new Date(Long.parseLong(item.CreatTime)));
                    holder.creatTime.setText(timeDate);
                } catch (Exception e) {
                    Logger.error(e);
                }

                holder.accumulativeTribute.setText(item.AccumulativeTribute + "元");
                holder.lastTribute.setText(item.LastTribute + "元");
                holder.thisTribute.setText(item.ThisTribute + "元");

                // The divider is hidden only on the last row, found from getCount, so it never
                // shows below the final entry.
                holder.driverLine.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            }
            return convertView;
        }
    }

}
