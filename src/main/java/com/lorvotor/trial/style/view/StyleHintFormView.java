/*
 * Shows a centred block of HTML text from a StyleForm5 whose style is HINT, building a fresh
 * layout on each bind instead of keeping one in a field. The bound object is cast to StyleForm and
 * checked for the HINT style and the StyleForm5 subclass. It is then turned into a padded vertical
 * LinearLayout that holds the text, with tall spacers around it when the form's State is 1.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm5;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.FontHelper;

public class StyleHintFormView extends FormView
{
    public StyleHintFormView(Context context)
    {
        super(context);
    }

    public StyleHintFormView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public Enum<?> getType()
    {
        return NdDataConst.FormStyle.HINT;
    }

    @Override
    protected <E> void onBindData(E forms, Bundle bundle)
    {
        super.onBindData(forms, bundle);

        // Width match-parent, height wrap-content; a null view is passed here when the form is
        // null or of another style.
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
        if ((form == null) || (form.getFormStyle() != NdDataConst.FormStyle.HINT) || (!(form instanceof StyleForm5)))
            return null;
        return createHintView((StyleForm5)form);
    }

    private View createHintView(StyleForm5 form)
    {
        LinearLayout container = null;
        if (form != null)
        {
            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(17);
            int topMargin = AppUtils.dpToPx(18.0F);
            // The same 18dp value pads all four sides, not only the top.
            container.setPadding(topMargin, topMargin, topMargin, topMargin);
            container.setBackgroundResource(R.color.common_background);
            // State 1 puts a 150dp blank view above the text and another below it, 300dp of extra
            // height in all; any other State has no spacers.
            if (form.State == 1)
            {
                View emptyView = new View(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(150.0F));
                container.addView(emptyView, params);
            }
            TextView textView = FontHelper.newTextView(getContext());
            // InnerHtml is parsed as HTML, so markup in it is rendered as styled text rather than
            // shown literally.
            textView.setText(Html.fromHtml(form.InnerHtml));
            textView.setGravity(17);
            // Adds 11 pixels between lines on top of the normal spacing (multiplier 1).
            textView.setLineSpacing(11.0F, 1.0F);
            textView.setTextColor(getResources().getColor(R.color.common_subtitle_color));
            textView.setTextSize(1, 14.0F);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
            container.addView(textView, textParams);
            if (form.State == 1)
            {
                View emptyView = new View(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(150.0F));
                container.addView(emptyView, params);

            }
        }
        return container;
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
}
