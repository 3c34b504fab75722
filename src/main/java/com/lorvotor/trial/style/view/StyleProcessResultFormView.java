/*
 * Renders the result page shown after a trial step: a success icon, title, subtitle and hint, plus
 * one or two buttons chosen by the form's action code. onBindData passes the data through
 * dispatchResultForm and buildResultForm, which accept only a StyleForm8 with PROCESS_RESULT
 * style, and buildResultView inflates and fills the layout. The share button builds its share data
 * lazily in share() and keeps it in a field until onDestroy clears it.
 */
package com.lorvotor.trial.style.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.trial.ActivityStack;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.Goods.GoodsType;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm8;
import com.lorvotor.trial.umeng.ShareHelper;
import com.solmevo.trial.util.AppUtils;

public class StyleProcessResultFormView  extends FormView {

    /**
     * Built on the first share tap and reused for later taps until onDestroy clears it.
     */
    private ShareHelper.ShareData shareData;

    public StyleProcessResultFormView(Context context) {
        super(context);
    }

    public StyleProcessResultFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Enum<?> getType() {
        return NdDataConst.FormStyle.PROCESS_RESULT;
    }

    @Override
    protected <E> void onBindData(E data, final Bundle param) {
        super.onBindData(data, param);

        // A null from the dispatch chain, for a form of another style or subtype, is handed to
        // setItemListView as it is.
        final View formView = dispatchResultForm((StyleForm) data, param);
        setItemListView(formView, new FrameLayout.LayoutParams(-1, -2));
    }

    private  <E> View dispatchResultForm(StyleForm formData, Bundle param) {
        View view = null;
        if (formData != null && formData instanceof StyleForm) {
            view = buildResultForm((StyleForm) formData, param);
        }
        return view;
    }

    /**
     * Returns null unless the style is PROCESS_RESULT and the form is a StyleForm8.
     */
    private View buildResultForm(StyleForm formData, Bundle param) {
        View view = null;
        if(formData == null || formData.getFormStyle() != NdDataConst.FormStyle.PROCESS_RESULT){
            return null;
        }

        if(formData instanceof StyleForm8){
            view = buildResultView((StyleForm8) formData);
        }
        return view;
    }

    /**
     * All three text fields are treated as HTML and hidden when empty; the icon is the success
     * drawable whatever the action code.
     */
    private View buildResultView(StyleForm8 formData){
        View view = View.inflate(getContext(), R.layout.style_process_result, null);
        if(view != null && formData != null){
            ImageView image = (ImageView)view.findViewById(R.id.img);
            TextView titleText  = (TextView)view.findViewById(R.id.title);
            TextView subTitle = (TextView)view.findViewById(R.id.subTitle);
            TextView hintText = (TextView)view.findViewById(R.id.hint);
            TextView leftBtn = (TextView)view.findViewById(R.id.btn_left);
            TextView rightBtn = (TextView)view.findViewById(R.id.btn_right);

            setTextOrHide(titleText, formData.Title, true);
            setTextOrHide(subTitle, formData.SubTitle, true);
            setTextOrHide(hintText, formData.Hint, true);
            image.setImageResource(R.drawable.ic_process_success);

            // The share action keeps both buttons; return and close hide the left one. All three
            // give the right button the same action, finishing every activity on the stack and
            // selecting home tab 0. Any other action code leaves both buttons with the layout's
            // text and no listeners.
            if(formData.TrialProcessAction == GoodsType.RESULT_SHARE){
                leftBtn.setText("分享");
                leftBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share();
                    }
                });
                rightBtn.setText("返回0元试用");
                rightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityStack.getInstance().finishAll();
                        HomeActivity.selectTabStatic(0);
                    }
                });
            }else if(formData.TrialProcessAction == GoodsType.RESULT_RETURN){
                leftBtn.setVisibility(View.GONE);
                rightBtn.setText("返回0元试用");
                rightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityStack.getInstance().finishAll();
                        HomeActivity.selectTabStatic(0);
                    }
                });
            }else if(formData.TrialProcessAction == GoodsType.RESULT_CLOSE){
                leftBtn.setVisibility(View.GONE);
                rightBtn.setText("返回0元试用");
                rightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityStack.getInstance().finishAll();
                        HomeActivity.selectTabStatic(0);
                    }
                });
            }
        }
        return view;
    }

    /**
     * Does nothing for a null view; null or empty content hides it, otherwise the content is shown
     * parsed as HTML when html is true or as plain text.
     */
    private void setTextOrHide(TextView text, String content, boolean html){
        if(text != null){
            if(TextUtils.isEmpty(content)){
                text.setVisibility(View.GONE);
            }else{
                text.setText(html ? Html.fromHtml(content) : content);
                text.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The share image is decoded from the share picture path only when shareData is first created;
     * later taps reuse it even if that file changes.
     */
    private void share() {
        if(shareData == null){
            Bitmap bitmap = BitmapUtils.decodeScaledFile(AppUtils.getSharePicturePath());
            shareData = new ShareHelper.ShareData();
            shareData.shareType = 2;
            shareData.setShareImageByte(bitmap);  //设置分享的图片
            shareData.sharePlatform = 0;
            shareData.shareContent = "";
        }

        // Sharing is delegated to the hosting activity; the BaseActivity check comes first, and a
        // host of any other type makes the tap do nothing.
        Activity activity = getActivity();
        if(activity instanceof BaseActivity){
            ((BaseActivity) activity).showShare(shareData);
        }else if(activity instanceof HomeActivity){
            ((HomeActivity) activity).showShare(shareData);
        }
    }

    @Override
    public <E> void onPostBind(E data, Bundle param) {
        if(data != null && data instanceof StyleForm){

        }
    }

    @Override
    public void onDestroy() {
        // Dropping shareData releases the cached share data, image included, along with the view.
        shareData = null;
        super.onDestroy();
    }
}
