/*
 * Lays out the entries of a StyleForm13 with style HIGH_COMMISSION as a grid of image tiles inside
 * a reusable vertical LinearLayout. createCommissionGrid splits Rows into rows of RowCol cells, or
 * two cells when RowCol is not positive. It pads the last row with invisible placeholder tiles and
 * separates cells with blank 2dp views over the grid's background. Each filled tile shows a title,
 * subtitle and rounded image, and opens its Href through AppUtils.openUrl when tapped. Every item
 * is rendered at once; pageIndex only decides whether a grid is built.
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
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm13;
import com.solmevo.trial.util.AppUtils;

public class StyleHighCommissionFormView extends FormView
{
    /**
     * Reused across binds and cleared first, so the grid from a previous bind is replaced rather
     * than stacked.
     */
    private LinearLayout container;

    public StyleHighCommissionFormView(Context context)
    {
        super(context);
    }

    public StyleHighCommissionFormView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public Enum<?> getType()
    {
        return NdDataConst.FormStyle.HIGH_COMMISSION;
    }

    @Override
    public void onBeforeBind()
    {
        super.onBeforeBind();
    }

    @Override
    public <E> void onPostBind(E forms, Bundle bundle)
    {
        if ((forms != null) && (!(forms instanceof StyleForm)));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected <E> void onBindData(E forms, Bundle bundle)
    {
        super.onBindData(forms, bundle);

        setItemListView(createFormView((StyleForm)forms, bundle), new FrameLayout.LayoutParams(-1, -2));
    }

    private <E> View createFormView(StyleForm form, Bundle bundle)
    {
        if ((form != null) && (form instanceof StyleForm))
            return createStyleView(form, bundle);
        return null;
    }

    private View createStyleView(StyleForm form, Bundle bundle)
    {
        if ((form == null) || (form.getFormStyle() != NdDataConst.FormStyle.HIGH_COMMISSION) || (!(form instanceof StyleForm13)))
            return null;
        return createCommissionList((StyleForm13)form);
    }

    private View createCommissionList(StyleForm13 form)
    {
        if (this.container == null)
        {
            this.container = new LinearLayout(getContext());
            this.container.setOrientation(LinearLayout.VERTICAL);
        }
        else
        {
            this.container.removeAllViews();
        }
        if ((form != null) && (form.Rows != null) && (!(form.Rows.isEmpty())))
        {
            View view = createCommissionGrid(form);
            if (view != null)
                addChild(this.container, view);
        }
        return this.container;
    }

    private View createCommissionGrid(StyleForm13 form)
    {
        if ((form == null) || (form.Rows == null))
            return null;
        int rowSize = form.Rows.size();
        // A RowCol of zero or less falls back to two columns, which also keeps the modulo and
        // division below from dividing by zero.
        int colSize = (form.RowCol > 0) ? form.RowCol : 2;
        // number of rows, rounded up
        int rowCount = (rowSize % colSize == 0) ? rowSize / colSize : rowSize / colSize + 1;
        // pageIndex only gates the build, and all rows are still rendered. For example, 5 items in
        // 2 columns give 3 rows, so any pageIndex of 3 or more yields no grid and an empty
        // container.
        if (pageIndex >= rowCount)
            return null;
        int rowIndex;
        int columnIndex;
        int index;
        StyleForm13.CommissionEntity item;
        LinearLayout gridContainer;
        LinearLayout rowContainer;
        gridContainer = new LinearLayout(getActivity());
        gridContainer.setBackgroundResource(R.color.common_background);
        gridContainer.setOrientation(LinearLayout.VERTICAL);
        gridContainer.setPadding(0, AppUtils.dpToPx(2.0F), 0, AppUtils.dpToPx(1.0F));
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        // Each tile is 100dp tall; with width -1 and weight 1, the tiles in a row share its width
        // equally.
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(100.0F));
        itemLayoutParams.weight = 1.0F;
        // Dividers are plain 2dp views with no background, so the grid's background colour shows
        // through as the separator lines.
        LinearLayout.LayoutParams rowDividerParams = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(2.0F));
        LinearLayout.LayoutParams columnDividerParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(2.0F), -1);
        for (rowIndex = 0; rowIndex < rowCount; ++rowIndex)
        {
            rowContainer = new LinearLayout(getActivity());
            rowContainer.setOrientation(LinearLayout.HORIZONTAL);
            for (columnIndex = 0; columnIndex < colSize; ++columnIndex)
            {
                index = rowIndex * colSize + columnIndex;
                // Cells past the last entry get null, which createCommissionItem turns into an
                // invisible tile that still takes its share of width. With 5 items in 2 columns,
                // index 5 in the third row is such a placeholder. The cast fails if Rows holds
                // another entity type.
                item = (index < rowSize) ? (StyleForm13.CommissionEntity)form.Rows.get(index) : null;
                rowContainer.addView(createCommissionItem(item), itemLayoutParams);
                // A column divider goes only between cells, so a row of n cells has n-1 dividers;
                // rows likewise get a divider only between them.
                if (columnIndex < colSize - 1)
                    rowContainer.addView(new View(getActivity()), columnDividerParams);
            }
            gridContainer.addView(rowContainer, rowLayoutParams);
            if (rowIndex < rowCount - 1)
                gridContainer.addView(new View(getActivity()), rowDividerParams);
        }
        return gridContainer;
    }

    private View createCommissionItem(final StyleForm13.CommissionEntity entity)
    {
        final View view = View.inflate(getContext(), R.layout.style_high_commission, null);
        // Starting invisible means a null entity leaves an empty placeholder that keeps the grid
        // aligned; only filled tiles are made visible.
        view.setVisibility(View.INVISIBLE);
        if (entity != null)
        {
            TextView titleTextView = (TextView)view.findViewById(R.id.title);
            titleTextView.setText(entity.Title);

            TextView subTitleTextView = (TextView)view.findViewById(R.id.sTitle);
            subTitleTextView.setText(entity.sTitle);

            final ImageView imageView = (ImageView)view.findViewById(R.id.img);
            StyleHelper.loadImage(imageView, "style13", entity.ImgUrl, 0, drawablePullover, drawableObserver, new StyleHelper.ImageLoadedListener()
            {
                @Override
                public void onDrawableLoaded(Drawable drawable)
                {
                    if (!(drawable instanceof BitmapDrawable))
                        return;
                    imageView.setImageBitmap(BitmapUtils.roundCorners(((BitmapDrawable)drawable).getBitmap(), 20));
                }
            });
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppUtils.openUrl(getActivity(), entity.Href);
                }
            });
            view.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private void addChild(LinearLayout container, View view)
    {
        if ((container != null) && (view != null))
            container.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }
}
