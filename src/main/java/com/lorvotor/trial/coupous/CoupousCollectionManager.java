/*
 * Keeps a process-wide list of coupon entities the user has collected, backed by
 * CoupousCollectionStore, and binds the views that show collect and promotion state. reload must
 * run first: it creates the store, and until then add, remove and isCollected do nothing or report
 * false. Each write goes to the database and then replaces entries with a fresh read, so entries
 * follows the table ordered by most recent save. Collect clicks toggle the stored state and send a
 * local broadcast carrying the entity; promotion views show commissions computed by
 * formatCommission and start a share on click.
 */
package com.lorvotor.trial.coupous;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.style.form.StyleForm;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.NumberParser;

import java.util.ArrayList;

public class CoupousCollectionManager {
    /**
     * Null until reload is called; the write and lookup methods check for it before touching the
     * database.
     */
    private static CoupousCollectionStore store;
    /**
     * Reassigned rather than mutated after each reload, add or remove, so a caller holding an
     * older reference keeps the old snapshot.
     */
    public static ArrayList<StyleForm.CoupousEntity> entries = new ArrayList<StyleForm.CoupousEntity>();

    public static void reload() {
        store = new CoupousCollectionStore();
        entries = store.loadAll();
    }

    public static void add(final StyleForm.CoupousEntity entity) {
        if (entity == null || store == null)
            return;
        store.save(entity);
        entries = store.loadAll();
    }

    public static void remove(final StyleForm.CoupousEntity entity) {
        if (entity == null || store == null)
            return;
        // Rows are matched by shop_type and goods_id, so the same goods_id under another shop_type
        // is a separate entry.
        store.deleteEntity(entity.shop_type, entity.goods_id);
        entries = store.loadAll();
    }

    public static boolean isCollected(final StyleForm.CoupousEntity entity) {
        if (entity == null || store == null)
            return false;
        return store.exists(entity.shop_type, entity.goods_id);
    }

    public static void bindCollectButton(final Activity activity, final TextView textView, final StyleForm.CoupousEntity entity) {
        if (activity == null || textView == null || entity == null)
            return;
        if (isCollected(entity)) {
            textView.setText("已收藏");
            textView.setTextColor(activity.getResources().getColor(R.color.common_white));
            textView.setBackgroundResource(R.drawable.shape_btn_color_sel_selector);
        } else {
            textView.setText("收藏");
            textView.setTextColor(activity.getResources().getColor(R.color.common_high_light));
            textView.setBackgroundResource(R.drawable.shape_btn_color_nor_selector);
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State is re-read from the database on each click rather than captured at bind
                // time, so the toggle follows changes made since binding.
                if (isCollected(entity)) {
                    remove(entity);
                } else {
                    add(entity);
                }
                // Sent after either branch so listeners hear about both collects and removals.
                broadcastUpdate(activity, entity);
            }
        });
    }

    public static void broadcastUpdate(final Activity activity, final StyleForm.CoupousEntity entity) {
        if (activity == null || entity == null)
            return;
        // Delivered only inside this process through LocalBroadcastManager; receivers for this
        // action find the entity under key_data inside the nested bundle extra.
        Intent intent = new Intent("StyleBroadcastReceiver");
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_data", entity);
        bundle.putInt("key_type", 1);
        intent.putExtra("bundle", bundle);
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public static void openDetail(final Activity activity, final StyleForm.CoupousEntity entity) {
        if (activity == null || entity == null)
            return;
        Intent intent = new Intent(activity, CoupousDetailActivity.class);
        intent.putExtra("PARAMS_DATA", entity);
        activity.startActivity(intent);
    }


    public static String formatCommission(StyleForm.CoupousEntity entity, int type)
    {
        // Stays 0 when type is neither 0 nor 1 or the rate text fails to parse, which makes the
        // result zero.
        double iRate = 0;
        try {
            if (type == 0)
                iRate = Double.parseDouble(entity.client_rate) / 1000.0f;
            else if (type == 1)
                iRate = Double.parseDouble(entity.alliance_client_rate) / 1000.0f;
        } catch (Exception e) {
            Logger.error(e);
        }

        // Price after the coupon, falling back to the full group price if the discount exceeds it.
        // Example: client_rate "500", min_group_price 2000, coupon_discount 500 gives rate 0.5,
        // price 1500 and commission 1500 × 0.5 / 100 = 7.5.
        int iPrice = entity.min_group_price
                - entity.coupon_discount;
        if (iPrice < 0)
            iPrice = entity.min_group_price;
        double iCommmission = iPrice * iRate / 100;
        return NumberParser.formatDecimal(iCommmission, true);
    }


    public static void bindPromotion(final Activity activity, final View view, final StyleForm.CoupousEntity entity,
            final DataPullover dataPullover, final ImageLoader imageloader, final BitmapCache bitmapCache, final View view_holder)
    {
        if (activity == null || view == null || entity == null)
            return;

        TextView promotion_title = (TextView)view.findViewById(R.id.promotion_title);
        TextView promotion_subtitle = (TextView)view.findViewById(R.id.promotion_subtitle);

        // Role 1 hides the title and shows only the alliance-rate commission; other roles see the
        // client-rate commission with the alliance one as the upgrade figure.
        if (SessionManager.getPromotionRole() == 1) {
            promotion_title.setVisibility(View.GONE);
            promotion_subtitle.setText("盟主赚¥" + formatCommission(entity, 1));
        } else {
            promotion_title.setText("分享赚¥" + formatCommission(entity, 0));
            promotion_subtitle.setText("升级盟主赚¥" + formatCommission(entity, 1));
        }


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CouponShare.startShare(activity, dataPullover, imageloader, bitmapCache, entity, 0, view_holder, true);
            }
        });
    }
}
