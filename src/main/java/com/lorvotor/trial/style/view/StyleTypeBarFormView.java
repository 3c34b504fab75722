/*
 * Renders a grid of icon-and-title entries from a StyleForm19. onBindData passes the bound data
 * through createFormView and createBarView, which accept only a TYPE_BAR form that is also a
 * StyleForm19. createBarContainer then places the grid built by createRowsLayout into one reused
 * vertical container. Each cell comes from createEntityView, which loads the entry's image and,
 * when the entry has a link, opens it in a way chosen by the entry's type. For type 1 the click
 * fetches a form with the inherited dataPullover and starts SeckillActivity with the seckill form
 * found in the response.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.seckill.SeckillActivity;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm16;
import com.lorvotor.trial.style.form.StyleForm19;
import com.lorvotor.trial.style.form.StyleForm19.TypeBarEntity;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.MiniProgramUtils;
import com.solmevo.trial.util.UrlUtils;

public class StyleTypeBarFormView extends FormView {

    private LinearLayout container;

    public StyleTypeBarFormView(Context context) {
        super(context);
    }

    public StyleTypeBarFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Enum<?> getType() {
        return NdDataConst.FormStyle.TYPE_BAR;
    }

    @Override
    public void onBeforeBind() {
        super.onBeforeBind();
    }

    @Override
    public <E> void onPostBind(E data, Bundle bundle) {
        if (data != null) {
            if (data instanceof StyleForm) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected <E> void onBindData(E data, Bundle bundle) {
        super.onBindData(data, bundle);
        // The data is cast to StyleForm before any type check. The resulting view is passed to
        // setItemListView at full width and wrapped height; it is null when the form is not a
        // StyleForm19 of TYPE_BAR.
        View view = createFormView((StyleForm) data, bundle);
        setItemListView(view, new FrameLayout.LayoutParams(-1, -2));
    }

    private <E> View createFormView(StyleForm entity, Bundle bundle) {
        if (entity != null) {
            if (entity instanceof StyleForm) {
                return createBarView((StyleForm) entity, bundle);
            }
        }

        return null;
    }

    private View createBarView(StyleForm entity, Bundle bundle) {
        if (entity != null) {
            // Both the declared form style and the concrete class must match; a mismatch in either
            // yields null.
            if (entity.getFormStyle() == NdDataConst.FormStyle.TYPE_BAR) {
                if (entity instanceof StyleForm19) {
                    return createBarContainer((StyleForm19) entity);
                }
            }
        }

        return null;
    }

    private View createBarContainer(StyleForm19 entity) {
        // The container survives across binds, and clearing it on a rebind keeps old rows from
        // piling up under new ones. It is returned even when there are no rows, as an empty
        // layout.
        if (container == null) {
            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
        } else {
            container.removeAllViews();
        }

        if (entity != null) {
            if (entity.Rows != null && !entity.Rows.isEmpty()) {
                View viewRowsLayout = createRowsLayout(entity);
                if (viewRowsLayout != null) {
                    addViewSafely(container, viewRowsLayout);
                }
            }
        }

        return container;
    }

    private View createRowsLayout(StyleForm19 form) {
        if (form == null || form.Rows == null) {
            return null;
        }

        // countOfRow is the number of cells per row: RowCol, or 5 when RowCol is 0 or negative.
        // countOfCol is the number of rows, rounded up. For example, 12 entries with RowCol 0 give
        // 5 per row and 12 / 5 + 1 = 3 rows.
        final int total = form.Rows.size();
        final int countOfRow;
        if (form.RowCol > 0) {
            countOfRow = form.RowCol;
        } else {
            countOfRow = 5;
        }

        final int countOfCol;
        if (total % countOfRow == 0) {
            countOfCol = total / countOfRow;
        } else {
            countOfCol = total/ countOfRow + 1;
        }

        // No grid is built when pageIndex is at or past the row count, and createBarContainer then
        // adds nothing. StyleView.createFormView sets pageIndex. With 12 entries and 5 per row, a
        // pageIndex of 3 or more gives null.
        if (pageIndex >= countOfCol) {
            return null;
        }

        // h is the px_1 dimension. It is the thickness of the plain divider views, through which
        // the common_background colour of rootLayout shows.
        final int h = (int) getResources().getDimension(R.dimen.px_1);
        TypeBarEntity entity;
        LinearLayout rootLayout = new LinearLayout(getActivity());
        rootLayout.setBackgroundResource(R.color.common_background);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp00 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp11 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // All cells use the same weight and width spec, so every cell, empty or not, takes an
        // equal share of the row.
        lp11.weight = 1;
        LinearLayout.LayoutParams lp10 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h);
        LinearLayout.LayoutParams lp01 = new LinearLayout.LayoutParams(h, LayoutParams.MATCH_PARENT);
        LinearLayout rowLayout;
        for (int rowIndex = 0; rowIndex < countOfCol; rowIndex++) {
            rowLayout = new LinearLayout(getActivity());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Positions run row by row: a cell's index is rowIndex * countOfRow + colIndex. With
            // 12 entries and 5 per row, the third row holds entries 10 and 11 plus three null
            // slots, which become invisible placeholders.
            for (int colIndex = 0; colIndex < countOfRow; colIndex++) {
                int pos = rowIndex * countOfRow + colIndex;
                if (pos < total) {
                    entity = (TypeBarEntity) form.Rows.get(pos);
                } else {
                    entity = null;
                }
                rowLayout.addView(createEntityView(entity), lp11);
                // A vertical divider goes between cells but not after the last one, and a
                // horizontal divider goes between rows but not after the last one. With 5 cells
                // per row, each row gets 4 dividers.
                if (colIndex < countOfRow - 1) {
                    rowLayout.addView(new View(getActivity()), lp01);
                }
            }
            rootLayout.addView(rowLayout, lp00);
            if (rowIndex < countOfCol - 1) {
                rootLayout.addView(new View(getActivity()), lp10);
            }
        }

        return rootLayout;
    }

    private View createEntityView(TypeBarEntity entity) {
        // The view starts invisible and becomes visible only when an entry is bound, so a null
        // slot still takes its share of the width without showing any content.
        View view = View.inflate(getContext(), R.layout.style_type_bar , null);
        view.setVisibility(View.INVISIBLE);

        if (entity != null) {
            TextView tvTitle = (TextView) view.findViewById(R.id.title);
            tvTitle.setText(entity.title);

            final ImageView imageView = (ImageView) view.findViewById(R.id.img);
            // The listener sets the bitmap directly when the loaded drawable is a BitmapDrawable;
            // other drawable types are ignored here.
            StyleHelper.loadImage(imageView, "style19", entity.img, 0, drawablePullover, drawableObserver, new StyleHelper.ImageLoadedListener() {
                @Override
                public void onDrawableLoaded(Drawable drawable) {
                    if (drawable instanceof BitmapDrawable) {
                        imageView.setImageBitmap(((BitmapDrawable) drawable).getBitmap());
                    }
                }
            });
            // A click handler is attached only when herf is non-empty; entries without it do
            // nothing when tapped.
            if (!TextUtils.isEmpty(entity.herf)) {

                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // type selects the action. Type 0 passes herf to openUrl and type 2 passes
                        // it to openWebPage. Type 1 fetches a seckill form from herf. Type 3 opens
                        // a mini program and ignores herf. Any other value does nothing.
                        if (entity.type == 0) {
                            AppUtils.openUrl(getActivity(), entity.herf);
                        } else if (entity.type == 1) {
                            loadSeckillForm(entity.herf);
                        } else if (entity.type == 2) {
                            AppUtils.openWebPage(getActivity(), entity.herf);
                        } else if (entity.type == 3) {
                            MiniProgramUtils.openFreeBuyMiniProgram(getActivity());
                        }
                    }

                });
            }
            view.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void loadSeckillForm(String param) {
        // Nothing happens when there is no parameter or no data pullover to fetch with.
        if (TextUtils.isEmpty(param) || dataPullover == null) {
            return;
        }

        // The parameter is signed with UrlUtils.signUrl and fetched with the ACT protocol, and the
        // result comes back through the callback.
        dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT , UrlUtils.signUrl(null, param), StyleFormData.class, null, null, new DataCallback<StyleFormData>() {

            @Override
            public void onResult(StyleFormData data, DataPullover.PullOptions options) {
                // The activity starts only when BaseStatusCode equals 10000 and the response
                // contains a seckill form. Every other outcome, including the error callback, is
                // dropped without notice.
                if (data != null && data.BaseStatusCode == 10000) {
                    StyleForm16 secKillForm = StyleHelper.findSecKillForm(data);
                    if (secKillForm != null) {
                        SeckillActivity.start(getActivity(),  secKillForm, 0);
                    }
                }
            }

            @Override
            public void onResult(int errCode, DataPullover.PullOptions options) {
            }

        }, true);
    }

    /**
     * Adds child at full width and wrapped height, and skips the call when either view is null.
     */
    private void addViewSafely(LinearLayout parent, View child) {
        if (parent != null && child != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            parent.addView(child, lp);
        }
    }

}
