/*
 * Shows the entries of a StyleForm1 with style HOT_BUTTON as a grid of icon buttons, four per row
 * unless RowCol sets another positive count. The bound object is cast to StyleForm and checked for
 * style and subclass. createButtonGrid then builds all rows into one LinearLayout, which is placed
 * in a reusable container. Each cell has a title and an image and opens its Href with
 * AppUtils.openUrl on tap. Missing cells in the last row are invisible placeholders, and there are
 * no dividers between cells.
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
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm1;
import com.solmevo.trial.util.AppUtils;

public class StyleHotButtonFormView extends FormView
{
    /**
     * Kept across binds and cleared before refilling, so each bind shows only the current grid.
     */
    private LinearLayout container;

    public StyleHotButtonFormView(Context context)
    {
        super(context);
    }

    public StyleHotButtonFormView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public Enum<?> getType()
    {
        return NdDataConst.FormStyle.HOT_BUTTON;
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
        if ((form == null) || (form.getFormStyle() != NdDataConst.FormStyle.HOT_BUTTON) || (!(form instanceof StyleForm1)))
            return null;
        return createButtonList((StyleForm1)form);
    }

    private View createButtonList(StyleForm1 form)
    {
        if (container == null)
        {
            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
        }
        else
        {
            container.removeAllViews();
        }
        if ((form != null) && (form.Rows != null) && (!(form.Rows.isEmpty())))
        {
            View view = createButtonGrid(form);
            if (view != null)
                addChild(container, view);
        }
        return container;
    }

    private View createButtonGrid(StyleForm1 form)
    {
        if ((form == null) || (form.Rows == null))
            return null;
        int rowSize = form.Rows.size();
        // A non-positive RowCol falls back to four columns, so the modulo and division below never
        // divide by zero.
        int colSize = (form.RowCol > 0) ? form.RowCol : 4;
        // number of rows, rounded up
        int rowCount = (rowSize % colSize == 0) ? rowSize / colSize : rowSize / colSize + 1;
        // All rows are built regardless of pageIndex, which only suppresses the grid when it is at
        // or past the row count. For example, 6 items in 4 columns give 2 rows, so pageIndex 2
        // shows nothing.
        if (pageIndex >= rowCount)
            return null;
        int rowIndex;
        int columnIndex;
        int index;
        StyleForm1.HotEntity item;
        LinearLayout gridContainer;
        LinearLayout rowContainer;
        gridContainer = new LinearLayout(getActivity());
        gridContainer.setBackgroundResource(R.color.common_background);
        gridContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        // Width -1 with weight 1 splits the row width equally among the cells; height follows the
        // content.
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        itemLayoutParams.weight = 1.0F;
        for (rowIndex = 0; rowIndex < rowCount; ++rowIndex)
        {
            rowContainer = new LinearLayout(getActivity());
            rowContainer.setOrientation(LinearLayout.HORIZONTAL);
            for (columnIndex = 0; columnIndex < colSize; ++columnIndex)
            {
                index = rowIndex * colSize + columnIndex;
                // Indices past the last entry give null, and the cast fails for entries that are
                // not HotEntity. With 6 items in 4 columns, the second row holds indices 4 to 7,
                // so the cells for 6 and 7 are placeholders.
                item = (index < rowSize) ? (StyleForm1.HotEntity)form.Rows.get(index) : null;
                rowContainer.addView(createButtonItem(item), itemLayoutParams);
            }
            gridContainer.addView(rowContainer, rowLayoutParams);
        }
        return gridContainer;
    }

    private View createButtonItem(final StyleForm1.HotEntity entity)
    {
        View view = View.inflate(getContext(), R.layout.style_hot_botton, null);
        // 4 is View.INVISIBLE; a null entity keeps this state, so the placeholder takes space
        // without showing.
        view.setVisibility(4);
        if (entity != null)
        {
            TextView textView = (TextView)view.findViewById(R.id.name);
            textView.setText(entity.Title);

            ImageView imageView = (ImageView)view.findViewById(R.id.img);
            // No listener is passed, so these icons are shown without the corner rounding the
            // other grids apply.
            StyleHelper.loadImage(imageView, "style1", entity.ImgUrl, 0, drawablePullover, drawableObserver, null);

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
