/*
 * Keeps the latest home message counts from the server and draws them into badge TextViews.
 * refreshFromServer fetches at most once per 3 seconds. On a success status, mergeMsgData stores
 * the result while keeping the old count for the order tab now selected. refreshOrderBadges then
 * redraws the five order badges and, through refreshTotalBadges, the total and message badges.
 * Badge views are injected by setters, and any left null are skipped. Every method reads or
 * changes the one shared msgData, and the clear methods zero counts in it directly.
 */
package com.lorvotor.trial.home;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.netprotocol.HomeMsgData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.solmevo.trial.util.UrlUtils;

/**
 * 首页消息角标数据刷新逻辑
 */
public class HomeDataPresenter {
    /** 数据拉取器 */
    public DataPullover pullover;

    /** 消息数据实体 */
    private HomeMsgData msgData;

    /** 总计数文本控件 */
    private TextView totalBadge;
    /** 消息文本控件 */
    private TextView messagesBadge;
    /** 另一个消息计数文本控件 */
    private TextView messageCountBadge;
    /** "待开奖" 文本控件 */
    private TextView tobeDrawnBadge;
    /** "待下单" 文本控件 */
    private TextView pendingOrderBadge;
    /** "待确认" 文本控件 */
    private TextView toConfirmBadge;
    /** "待评价" 文本控件 */
    private TextView toEvaluateBadge;
    /** "退款" 文本控件 */
    private TextView refundBadge;

    //= constructor ============
    public HomeDataPresenter(DataPullover dataPullover) {
        pullover = dataPullover;
    }

    /** 上次请求的时间, 用于限制请求频率 */
    private long lastRequestTime;

    /**
     * 合并新的消息数据
     * 当前选中的订单Tab保留原有计数, 其他计数使用新数据
     * @param newData 新的消息数据实体
     */
    private void mergeMsgData(HomeMsgData newData) {
        // The count for the tab index from HomeActivity.currentTrialIndex is copied from the old
        // data into newData, so it keeps its local value (for example one zeroed by
        // clearOrderCount) while every other count takes the server value.
        int index = HomeActivity.currentTrialIndex();
        // Nothing is carried over on the first fetch (msgData null), for a negative index, or for
        // an index above 4. For example, index 2 with old OrdertobeconfirmedNum 0 and new 5 stores
        // 0.
        if (newData != null && index >= 0 && msgData != null) {
            if (index == 0) {
                newData.TobedrawnNum = msgData.TobedrawnNum;
            } else if (index == 1) {
                newData.PendingorderNum = msgData.PendingorderNum;
            } else if (index == 2) {
                newData.OrdertobeconfirmedNum = msgData.OrdertobeconfirmedNum;
            } else if (index == 3) {
                newData.TobeevaluatedNum = msgData.TobeevaluatedNum;
            } else if (index == 4) {
                newData.ReturnoffundsNum = msgData.ReturnoffundsNum;
            }
        }
        // A null newData also replaces msgData, after which the refresh methods do nothing and
        // findFirstNonZeroIndex returns -1.
        msgData = newData;
    }

    /**
     * 设置总计数文本控件
     * @param badge 文本控件
     */
    public void setTotalBadge(TextView badge) {
        totalBadge = badge;
    }

    /**
     * 设置消息文本控件
     * @param badge 文本控件
     */
    public void setMessagesBadge(TextView badge) {
        messagesBadge = badge;
    }

    /**
     * 设置另一个消息计数文本控件
     * @param badge 文本控件
     */
    public void setMessageCountBadge(TextView badge) {
        messageCountBadge = badge;
    }

    /**
     * 设置 "待开奖" "待下单" "待确认" "待评价" "退款" 文本控件
     */
    public void setOrderBadges(TextView tbdView, TextView pdoView, TextView otbcView,
            TextView otbeView, TextView rofuView) {
        tobeDrawnBadge = tbdView;
        pendingOrderBadge = pdoView;
        toConfirmBadge = otbcView;
        toEvaluateBadge = otbeView;
        refundBadge = rofuView;
    }

    //= refresh badges ================
    /**
     * 刷新总计数角标和消息角标
     */
    public void refreshTotalBadges() {
        if (msgData != null) {
            if (totalBadge != null) {
                // The total is the sum of the five order counts and excludes MessagesNum, e.g.
                // 1+0+2+0+3 gives 6.
                int n = msgData.TobedrawnNum
                    + msgData.PendingorderNum
                    + msgData.OrdertobeconfirmedNum
                    + msgData.TobeevaluatedNum
                    + msgData.ReturnoffundsNum;
                setBadgeText(totalBadge, n);
            }
            if (messagesBadge != null) {
                // Both message badges show the same MessagesNum.
                setBadgeText(messagesBadge, msgData.MessagesNum);
            }
            if (messageCountBadge != null) {
                setBadgeText(messageCountBadge, msgData.MessagesNum);
            }
        }
    }

    /**
     * 刷新各订单状态角标
     */
    public void refreshOrderBadges() {
        if (msgData != null) {
            if (tobeDrawnBadge != null) {
                setBadgeText(tobeDrawnBadge, msgData.TobedrawnNum);
            }
            if (pendingOrderBadge != null) {
                setBadgeText(pendingOrderBadge, msgData.PendingorderNum);
            }
            if (toConfirmBadge != null) {
                setBadgeText(toConfirmBadge, msgData.OrdertobeconfirmedNum);
            }
            if (toEvaluateBadge != null) {
                setBadgeText(toEvaluateBadge, msgData.TobeevaluatedNum);
            }
            if (refundBadge != null) {
                setBadgeText(refundBadge, msgData.ReturnoffundsNum);
            }
            // Called last so the total badge matches the order counts just drawn.
            refreshTotalBadges();
        }
    }

    /**
     * 清零对应Tab的订单计数
     * @param tabIndex Tab索引 (0-4)
     */
    public void clearOrderCount(int tabIndex) {
        // Only the stored count changes and no badge is redrawn here, so refreshOrderBadges is
        // needed to show the zero; indices outside 0-4 and a null msgData leave everything
        // unchanged.
        if (msgData != null) {
            if (tabIndex == 0) {
                msgData.TobedrawnNum = 0;
            } else if (tabIndex == 1) {
                msgData.PendingorderNum = 0;
            } else if (tabIndex == 2) {
                msgData.OrdertobeconfirmedNum = 0;
            } else if (tabIndex == 3) {
                msgData.TobeevaluatedNum = 0;
            } else if (tabIndex == 4) {
                msgData.ReturnoffundsNum = 0;
            }
        }
    }

    /**
     * 清零消息计数
     */
    public void clearMessageCount() {
        if (msgData != null) {
            msgData.MessagesNum = 0;
        }
        // Runs even when msgData is null, in which case refreshTotalBadges does nothing.
        refreshTotalBadges();
    }

    /**
     * 找到第一个有订单数据的Tab索引
     * 优先级为"待开奖" "待下单" "待确认" "待评价" "退款"
     * 如果均没有数据 返回 -1
     * @return 第一个非零订单计数所在的Tab索引
     */
    public int findFirstNonZeroIndex() {
        if (msgData != null) {
            // Checked in tab order so the lowest index wins: counts 0, 0, 4, 1, 0 give 2.
            if (msgData.TobedrawnNum > 0) {
                return 0;
            }
            if (msgData.PendingorderNum > 0) {
                return 1;
            }
            if (msgData.OrdertobeconfirmedNum > 0) {
                return 2;
            }
            if (msgData.TobeevaluatedNum > 0) {
                return 3;
            }
            if (msgData.ReturnoffundsNum > 0) {
                return 4;
            }
        }
        return -1;
    }

    //= badge ================
    /**
     * 设置角标文本 自动调整字号
     * 当前仅支持百以内的数字角标的显示
     * 大于等于100 以99+的文本显示
     * @param textView 文本控件
     * @param n 角标计数
     */
    public static void setBadgeText(TextView textView, int n) {
        if (textView != null) {
            // Zero and negative counts hide the badge with GONE, so it takes no layout space.
            if (n > 0) {
                // The font shrinks as digits grow: 7 shows as "7" at 11dip, 42 as "42" at 10dip,
                // and 150 as "99+" at 8dip.
                if (n < 10) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                    textView.setText(""+n);
                } else if (n < 100) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    textView.setText(""+n);
                } else {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                    textView.setText("99+");
                }
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    //= request ================
    /**
     * 拉取服务器最新的消息数据
     */
    public void refreshFromServer() {
        long currentTime = System.currentTimeMillis();
        // lastRequestTime starts at 0, so the first call passes; later calls within 3000 ms of the
        // last attempt are dropped.
        if (pullover != null && currentTime - lastRequestTime > 3000) {
            // Stamped before the request, so a failed fetch still blocks new requests for the next
            // 3 seconds.
            lastRequestTime = currentTime;
            String url = UrlUtils.signUrl(null, ApiUrls.API_3001_URL);
            pullover.submitFetch(DataPullover.Protocol.ACT, url, HomeMsgData.class,
                null, null, new DataCallback<HomeMsgData>() {

                @Override
                public void onResult(HomeMsgData result, DataPullover.PullOptions options) {
                    // Only status 10000 counts as success; any other status, and the error
                    // callback, leave msgData and the badges untouched.
                    if (result != null && result.BaseStatusCode == 10000) {
                        mergeMsgData(result);
                        refreshOrderBadges();
                    }
                }

                @Override
                public void onResult(int code, DataPullover.PullOptions options) {
                    //ignore the error
                }
            }, true);
        }
    }

    /**
     * 判断是否有未读消息
     */
    public boolean hasMessages() {
        return msgData != null && msgData.MessagesNum > 0;
    }
}

/* EOF */
