/*
 * Shows the image banners of a StyleForm12 as a grid with RowCol columns per line (2 when RowCol
 * is 0 or less). Each cell is a fixed 166x69dp ImageView with rounded corners that opens the
 * entity's Url when tapped. The grid is built only while the base class's pageIndex is below the
 * number of grid lines, and then every line is built, not only the line at pageIndex. Each bind
 * clears and reuses the same outer container, into which the grid is added as one row.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm12;
import com.solmevo.trial.util.AppUtils;

/**
 * 新人享受样式
 */
public class StyleNewPeopleFormView extends FormView {

    public StyleNewPeopleFormView(Context context) {
        super(context);
    }
    
    public StyleNewPeopleFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Enum<?> getType() {
        return NdDataConst.FormStyle.NEW_PEOPLE;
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
        // The cast to StyleForm throws for any other non-null result; a null result ends in a null
        // view from setData.
        setItemListView(setData((StyleForm) result, viewParams), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private <E> View setData(final StyleForm form, final Bundle viewParams) {
        View root = null;
        if (form != null && form instanceof StyleForm) {
            root = buildNewPeopleForm((StyleForm) form, viewParams);
        }
        return root;
    }
    
    private LinearLayout container;
    private View buildNewPeopleForm(final StyleForm form, final Bundle viewParams) {
        View root = null;
        if (form != null && form.getFormStyle() == NdDataConst.FormStyle.NEW_PEOPLE && form instanceof StyleForm12) {
            root = buildContainer((StyleForm12)form);
        }
        return root;
    }
    
    private View buildContainer(StyleForm12 form) {
        // The outer container is reused across binds; clearing it stops earlier grids from
        // stacking up.
        if (container == null) {
            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
        } else {
            container.removeAllViews();
        }
        if (form != null && form.Rows != null && !form.Rows.isEmpty()) {
            View view = buildGrid(form);
            if (view != null) {
                addRow(container, view);
            }
        }
        return container;
    }
    
    private View buildGrid(StyleForm12 form) {
        View root = null;
        if (form != null && form.Rows != null) {
            int itemCount = form.Rows.size();
            final int columnCount = form.RowCol > 0 ? form.RowCol : 2;
            // This is the number of grid lines: ceiling of items divided by columns. For example,
            // 5 items in 2 columns gives 5 / 2 + 1 = 3 lines.
            int pageCount = itemCount % columnCount == 0 ? itemCount / columnCount : (itemCount / columnCount + 1);
            // pageIndex works only as a gate here. When it is at or past the line count, buildGrid
            // returns null and the outer container stays empty.
            if (pageIndex < pageCount) {
                // This local container hides the field of the same name; it holds only the grid,
                // which buildContainer then adds to the field.
                final LinearLayout container = new LinearLayout(getActivity());
                container.setBackgroundResource(R.color.common_background);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setPadding(AppUtils.dpToPx(10f), AppUtils.dpToPx(8f), AppUtils.dpToPx(10f), AppUtils.dpToPx(1f));
                final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Cells have a fixed 166x69dp size, while the weighted spacer in params4 takes up
                // the leftover width between cells, so cells keep their size on any screen width.
                final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(AppUtils.dpToPx(166f), AppUtils.dpToPx(69f));
                final LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(5f));
                final LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params4.weight = 1;
                // Every line is filled left to right from offset i*columnCount. For 5 items in 2
                // columns the lines hold items 0-1, 2-3, and 4 with a blank cell.
                for (int i = 0; i < pageCount; i++) {
                    int offset = i * columnCount;
                    LinearLayout line = new LinearLayout(getActivity());
                    line.setOrientation(LinearLayout.HORIZONTAL);
                    for (int j = 0; j < columnCount; j++) {
                        int targetIndex = offset + j;
                        StyleForm12.NewPeopleEntity entity = null;
                        if (targetIndex < itemCount) {
                            // Every row must be a NewPeopleEntity, or the cast throws.
                            entity = (StyleForm12.NewPeopleEntity) form.Rows.get(targetIndex);
                        }
                        View cell = buildCell(entity);
                        line.addView(cell, params2);
                        
                        if (j < columnCount - 1) {
                            line.addView(new View(getActivity()), params4);
                        }
                    }
                    container.addView(line, params1);
                    
                    // A 5dp spacer goes between lines but not after the last one; the bottom edge
                    // uses the container's 1dp padding instead.
                    if (i < pageCount - 1) {
                        container.addView(new View(getActivity()), params3);
                    }
                }
                root = container;
            }
        }
        return root;
    }
    
    private View buildCell(final StyleForm12.NewPeopleEntity entity) {
        ImageView img = new ImageView(getContext());
        // A blank cell stays INVISIBLE rather than GONE, so it still takes its fixed 166dp slot
        // and keeps the columns lined up.
        img.setVisibility(View.INVISIBLE);
        if (entity != null) {
            // The image loads asynchronously; a BitmapDrawable result is swapped for a copy with
            // corners rounded by 20.
            StyleHelper.loadImage(img, "style12", entity.Img, 0, drawablePullover, drawableObserver, new StyleHelper.ImageLoadedListener() {
                @Override
                public void onDrawableLoaded(Drawable drawable) {
                    if (drawable instanceof BitmapDrawable) {
                        img.setImageBitmap(BitmapUtils.roundCorners(((BitmapDrawable) drawable).getBitmap(), 20));
                    }
                }
            });
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openUrl(getActivity(), entity.Url);
                }
            });
            img.setVisibility(View.VISIBLE);
        }
        return img;
    }
    
    private void addRow(LinearLayout container, View child) {
        if (container != null && child != null) {
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            container.addView(child, childParams);
        }
    }
}
