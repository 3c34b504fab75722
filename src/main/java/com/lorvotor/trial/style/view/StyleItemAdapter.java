/*
 * Backs a grid of goods cells. Callers fill or extend the adapter's list with setItems or
 * addItems. getView turns each ItemEntity into a cell with a square image. When the list holds
 * only one entry and that entry is tagged with NO_DATA_TAG, getView shows an empty-state view
 * instead. Cells are reused through an ItemViewHolder stored as the view tag, so the findViewById
 * lookups happen only when a cell is first inflated. Images load through StyleHelper.loadImage
 * with the ImageLoader and BitmapCache set beforehand; if they were never set, null is passed for
 * both.
 */
package com.lorvotor.trial.style.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.bitmap.ImageTask;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.style.form.StyleForm.GoodsEntity;
import com.lorvotor.trial.style.form.StyleForm.ItemEntity;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ScreenSize;
import com.lorvotor.trial.view.ShopNameTextView;

import java.util.ArrayList;

public class StyleItemAdapter extends BaseAdapter {

    /**
     * Value of ItemEntity.Tag that marks a placeholder entry. getView shows the empty-state layout
     * only when such an entry is the sole item.
     */
    public static String NO_DATA_TAG = "none_data_tag";

    protected ArrayList<ItemEntity> items;
    protected ImageLoader drawablePullover;
    protected BitmapCache drawableObserver;

    private Context context;
    private String noDataLabel;
    /**
     * One instance is shared by every inflated image view, so all cells get the same square size,
     * computed once in the constructor.
     */
    private LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(-2, -2);

    public StyleItemAdapter(Context context) {
        this.context = context;
        // The side length is half of the screen width minus a 4.5dp gap, and it is used for both
        // width and height. For example, a 1080px screen where dpToPx(4.5f) returns 14 gives (1080
        // - 14) / 2 = 533px per side. The value is fixed at construction.
        int w = (ScreenSize.getCurrent().width - AppUtils.dpToPx(4.5f)) / 2;
        itemLayoutParams.width = w;
        itemLayoutParams.height = w;
    }

    public void setNoDataLabel(String noDataLabel) {
        this.noDataLabel = noDataLabel;
    }

    /**
     * Replaces the contents in place with the elements of entities and keeps the same list object.
     * A null argument leaves the current items and the display untouched; an empty list clears
     * them and refreshes.
     */
    public void setItems(ArrayList<ItemEntity> entities) {
        if (entities == null) {
            return;
        }

        if (items != null) {
            items.clear();
        } else {
            items = new ArrayList<ItemEntity>();
        }
        items.addAll(entities);
        notifyDataSetChanged();
    }

    /**
     * Appends a page of entries. Unlike setItems it never clears, so passing the same page twice
     * shows each entry twice.
     */
    public void addItems(ArrayList<ItemEntity> entities) {
        if (entities == null) {
            return;
        }

        if (items == null) {
            items = new ArrayList<ItemEntity>();
        }
        items.addAll(entities);
        notifyDataSetChanged();
    }

    public void setDrawablePullover(ImageLoader pullover) {
        drawablePullover = pullover;
    }

    public void setDrawableObserver(BitmapCache observer) {
        drawableObserver = observer;
    }

    /**
     * Empties the list without calling notifyDataSetChanged, so the caller must trigger a refresh
     * for the change to show.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns null when no list exists or when position is at or beyond the size; for example,
     * position 3 with 3 items returns null.
     */
    public ItemEntity getEntity(int position) {
        return (items != null && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return getEntity(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        final ItemEntity entity = getEntity(position);
        if (entity != null) {
            ItemViewHolder holder = null;
            // The empty-state view is inflated fresh and never gets a holder tag, so it is not
            // later taken for a recyclable goods cell. When more than one entry exists, a tagged
            // entry goes down the normal cell path instead.
            if (NO_DATA_TAG.equals(entity.Tag) && items.size() == 1) {
                contentView = View.inflate(context, R.layout.item_none_content, null);
                TextView tv = (TextView) contentView.findViewById(R.id.nonetext);
                // When noDataLabel is null or empty, a fixed default word follows the prefix.
                tv.setText("暂无" + (TextUtils.isEmpty(noDataLabel) ? "数据" : noDataLabel));
                return contentView;
            } else {
                // A recycled view that carries a tag is reused as it is. Only a missing view, or
                // one without a tag, leads to inflating style_goods.
                if (contentView != null && contentView.getTag() != null) {
                    Object obj = contentView.getTag();
                    if (obj != null && obj instanceof ItemViewHolder) {
                        holder = (ItemViewHolder) obj;
                    }
                } else {
                    holder = new ItemViewHolder();
                    contentView = View.inflate(context, R.layout.style_goods, null);
                    contentView.setTag(holder);
                    holder.image = (ImageView) contentView.findViewById(R.id.img);
                    holder.image.setLayoutParams(itemLayoutParams);
                    holder.title = (ShopNameTextView) contentView.findViewById(R.id.title);
                    holder.price = (TextView) contentView.findViewById(R.id.price);
                    holder.returnMoney = (TextView) contentView.findViewById(R.id.returnMoney);
                    // The strike-through flag is set on the paint once, at inflation, so recycled
                    // cells keep it.
                    holder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.limit = (TextView) contentView.findViewById(R.id.limit);
                }

                if (holder != null) {
                    // Entities that are not GoodsEntity get no data bound, so the cell keeps
                    // whatever it already shows.
                    if (entity instanceof GoodsEntity) {
                        final GoodsEntity goods = (GoodsEntity) entity;
                        holder.title.appendShopIconStyled(goods.Title, goods.ShopType, false, true);
                        holder.price.setText(goods.Price);

                        // Both branches set the visibility because the view may be recycled from a
                        // cell where the other state applied.
                        if (!TextUtils.isEmpty(goods.returnMoney)) {
                            holder.returnMoney.setText("返" + goods.returnMoney);
                            holder.returnMoney.setVisibility(View.VISIBLE);
                        } else {
                            holder.returnMoney.setVisibility(View.GONE);
                        }
                        // goods.Limit is formatted into the goods_limit string resource.
                        holder.limit.setText(context.getString(R.string.goods_limit, goods.Limit));

                        // The image URL first passes through appendImageSuffix with 360, and the
                        // load is made with no listener.
                        StyleHelper.loadImage(holder.image, "style3", StyleZoneManager.appendImageSuffix(goods.ImgUrl, 360), 0, drawablePullover, drawableObserver, null);
                        // A new listener is set on each bind, so a recycled cell opens the current
                        // item's DetailHref. The context is cast to Activity, so the adapter must
                        // be built with an Activity context.
                        contentView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppUtils.openUrl((Activity) context, goods.DetailHref);
                            }
                        });
                    }
                }
            }
        }

        return contentView;
    }

    /**
     * Holds the cell's child views and extends ImageTask. It is stored as the view tag so that
     * getView can rebind a cell without lookups.
     */
    public static class ItemViewHolder extends ImageTask {
        public ImageView image;
        public ShopNameTextView title;
        public TextView price;
        public TextView returnMoney;
        public TextView limit;
    }

}
