/*
 * Renders one share entry as a vertical list: binding walks from onBindData through
 * createFormView, createOneShareView and createShareList. createShareList picks the row at
 * pageIndex, and createShareItem fills it using setTextWithIcon, setImages and addSingleImage. Two
 * fields hold state across binds. The container is reused and cleared on each bind, and the share
 * popup is built on the first share tap, reused afterwards and dismissed in onDestroy. Only a
 * ONE_SHARE StyleForm17 produces a view; anything else gives a null view.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvotor.trial.R;
import com.lorvotor.trial.coupous.CoupousDetailActivity;
import com.lorvotor.trial.image.selector.ImagePreviewActivity;
import com.lorvotor.trial.image.selector.LocalMedia;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.netprotocol.PictureItem;
import com.lorvotor.trial.share.ShareHelper2;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm17;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ClipboardUtil;
import com.solmevo.trial.util.DateUtils;
import com.solmevo.trial.util.ToastUtils;
import com.lorvotor.trial.view.StyleAvatarView;
import com.lorvotor.trial.view.VerticalImageSpan;

import java.util.ArrayList;
import java.util.List;

public class StyleOneShareFormView extends FormView
{
	/** 分享菜单管理 */
	private ShareHelper2 sharePopup;
	/**
	 * Created once, then cleared on each later bind so entries from the previous bind never stack
	 * up; it is the view handed to setItemListView.
	 */
	private LinearLayout shareContainer;

	public StyleOneShareFormView(Context context)
	{
		super(context);
	}

	public StyleOneShareFormView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public Enum<?> getType()
	{
		return NdDataConst.FormStyle.ONE_SHARE;
	}

	@Override
	public void onBeforeBind()
	{
		super.onBeforeBind();
	}

	@Override
	public <E> void onPostBind(E data, Bundle bundle)
	{
		// No post-bind work is done for any data.
		if(data != null && data instanceof StyleForm)
		{

		}
	}

	@Override
	public void onDestroy()
	{
		// The popup exists only after the first share tap, so a view that was never shared skips
		// the dismiss.
		if(sharePopup != null)
		{
			sharePopup.dismissDialog();
		}
		super.onDestroy();
	}

	@Override
	protected <E> void onBindData(E data, Bundle bundle)
	{
		super.onBindData(data, bundle);
		// Null data yields a null form view here.
		View formView = createFormView((StyleForm) data, bundle);
		setItemListView(formView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	private <E> View createFormView(StyleForm data, Bundle bundle)
	{
		View formView = null;
		if(data != null && data instanceof StyleForm)
		{
			formView = createOneShareView(data, bundle);
		}
		return formView;
	}

	private View createOneShareView(StyleForm data, Bundle bundle)
	{
		View formView = null;
		// Both the style check and the type check must pass; a ONE_SHARE form of another class
		// still gives a null view.
		if(data != null && data.getFormStyle() == NdDataConst.FormStyle.ONE_SHARE && data instanceof StyleForm17)
		{
			formView = createShareList((StyleForm17) data, bundle);
		}
		return formView;
	}

	private View createShareList(StyleForm17 formList, Bundle bundle)
	{
		if(shareContainer == null)
		{
			shareContainer = new LinearLayout(getContext());
			shareContainer.setOrientation(LinearLayout.VERTICAL);
		}
		else
		{
			shareContainer.removeAllViews();
		}
		// With null or empty rows the cleared container is returned with no entry and no load-more
		// footer.
		if(formList != null && formList.Rows != null && !formList.Rows.isEmpty())
		{
			final int TOTAL_SIZE = formList.Rows.size();
			// Only the single row at pageIndex is rendered per bind; for example, with 3 rows,
			// pageIndex 1 shows the second row and pageIndex 3 shows nothing, but the footer is
			// still added.
			if(pageIndex < TOTAL_SIZE)
			{
				StyleForm.ItemEntity data = formList.Rows.get(pageIndex);
				if (data != null && data instanceof StyleForm17.OneShareEntity)
				{
					// The last-position flag only controls whether the entry's divider is hidden.
					addItemView(shareContainer, createShareItem((StyleForm17.OneShareEntity) data, isLastPosition(pageIndex, TOTAL_SIZE)));
				}
			}

            addLoadMoreFooter(shareContainer);
        }

		return shareContainer;
	}



	/**
	 * 创建分享块
	 */
	private View createShareItem(final StyleForm17.OneShareEntity shareEntity, boolean lastItem)
	{
		View itemView = View.inflate(getContext(), R.layout.style_one_share, null);
		if(itemView != null && shareEntity != null)
		{
			final StyleAvatarView imageView = (StyleAvatarView) itemView.findViewById(R.id.avatar);
			imageView.setDrawablePullover(drawablePullover);
			imageView.setAvatarUrl(shareEntity.samllImg);

			TextView titleView = (TextView) itemView.findViewById(R.id.title);
			titleView.setText(shareEntity.oneShareName);

			TextView btnBuy = (TextView) itemView.findViewById(R.id.btn_buy);
			// The buy button needs goods data with a non-empty Tag and a goods_id other than "0";
			// the tap passes the goods data as the "PARAMS_DATA" extra.
			if (shareEntity.goodstyle != null && !TextUtils.isEmpty(shareEntity.goodstyle.Tag) && !"0".equals(shareEntity.goodstyle.goods_id)) {
				btnBuy.setVisibility(View.VISIBLE);
				btnBuy.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), CoupousDetailActivity.class);
						intent.putExtra("PARAMS_DATA", shareEntity.goodstyle);
						getActivity().startActivity(intent);
					}
				});
			} else {
				btnBuy.setVisibility(View.GONE);
			}

			final TextView btnShare = (TextView) itemView.findViewById(R.id.btn_share);
			// The count is appended only when positive, so 12 gives "分享12" while 0 or a negative
			// count gives just "分享".
			String string = "分享";
			if(shareEntity.shareNum > 0)
			{
				string += shareEntity.shareNum;
			}
			btnShare.setText(string);
			btnShare.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Built lazily on the first tap of any entry and then shared by every later
					// tap, anchored at the tapped button inside the layout's share view.
					if(sharePopup == null)
					{
						sharePopup = new ShareHelper2(getActivity(), dataPullover, drawablePullover, drawableObserver);
					}
					View parent = getStyleLayout().shareView;
					sharePopup.showShare(btnShare, shareEntity, parent);
				}
			});

			TextView contentView = (TextView) itemView.findViewById(R.id.content);
			// showIcon is false, so the description is set as plain text with no leading icon.
			setTextWithIcon(contentView, shareEntity.shareDes, false);

			View imagesView = itemView.findViewById(R.id.image_layout);
			setImages(imagesView, shareEntity.imgs);

			TextView createTimeView = (TextView) itemView.findViewById(R.id.createTime);
			// createTime must be a decimal millisecond string; Long.parseLong throws
			// NumberFormatException on anything else.
			if (!TextUtils.isEmpty(shareEntity.createTime)) {
				createTimeView.setText(DateUtils.formatMillis("yyyy-MM-dd HH:mm:ss", Long.parseLong(shareEntity.createTime)));
			}

			View commentLayout = itemView.findViewById(R.id.comment_layout);
			// The comment block shows only for a non-empty comment; the copy toast appears only
			// when the clipboard copy reports success.
			if (!TextUtils.isEmpty(shareEntity.comment)) {
				TextView commentView = (TextView) itemView.findViewById(R.id.comment);
				commentView.setText(shareEntity.comment);

				View btnCopy = itemView.findViewById(R.id.btn_copy);
				btnCopy.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (ClipboardUtil.copyToClipboard(shareEntity.comment)) {
							ToastUtils.showTextWithGravity("复制成功", Gravity.CENTER, Toast.LENGTH_SHORT);
						}
					}
				});
				commentLayout.setVisibility(View.VISIBLE);
			} else {
				commentLayout.setVisibility(View.GONE);
			}

			View driver = itemView.findViewById(R.id.driver);
			// The last entry hides its divider so the list does not end in a line.
			driver.setVisibility(lastItem ? View.GONE : View.VISIBLE);

			itemView.setTag(shareEntity);
		}
		return itemView;
	}

	/**
	 * Empty text or a null view leaves the view untouched; with showIcon the text is appended, not
	 * replaced, so existing content stays.
	 */
	private void setTextWithIcon(TextView textView, String text, boolean showIcon) {
		if (textView != null && !TextUtils.isEmpty(text)) {
			if (showIcon) {
				// The leading "图" character is only a placeholder covered by the image span over
				// index 0 to 1.
				SpannableString icon = new SpannableString("图 "+text);
				final int DEFAULT_SIZE = (int) textView.getTextSize();
				// Width keeps an 85:34 ratio to the text size, multiplied before dividing; for
				// example, a 40px text size gives 3400/34 = 100px wide by 40px high.
				int width = DEFAULT_SIZE * 85/34;
				// The span is shifted by 2dp minus any extra line spacing so the icon sits level
				// with the text.
				float offset = AppUtils.dipToPxFloat(2.0F) - textView.getLineSpacingExtra();
				Drawable drawable = getResources().getDrawable(R.drawable.ic_hot_buy);
				drawable.setBounds(0, 0, width, DEFAULT_SIZE);

				VerticalImageSpan span = new VerticalImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE, offset);
				icon.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				textView.append(icon);
			} else {
				textView.setText(text);
			}
		}
	}

	/**
	 * Null or empty images change nothing, so both panels keep their layout-defined visibility.
	 */
	private void setImages(View view, ArrayList<StyleForm17.ImageEntity> images) {
		if (view != null && images != null && !images.isEmpty()) {
			LinearLayout oneImageView = (LinearLayout) view.findViewById(R.id.one_image_panel);
			LinearLayout imagePanel = (LinearLayout) view.findViewById(R.id.image_panel);

			ArrayList<PictureItem> urls = new ArrayList<PictureItem>();
			for (int i=0; i<images.size(); ++i) {
				String item = images.get(i).url;
				PictureItem pictureItem = new PictureItem();
				pictureItem.BigImg = item;
				// The grid gets the full URL as the big image and a 160-suffixed URL as the
				// thumbnail.
				pictureItem.SmallImg = StyleZoneManager.appendImageSuffix(item, 160);
				urls.add(pictureItem);
			}
			// Exactly one image uses the sized single-image panel; two or more use the picture
			// grid.
			if (urls.size() == 1) {
				oneImageView.setVisibility(View.VISIBLE);
				imagePanel.setVisibility(View.GONE);

				addSingleImage(oneImageView, images.get(0));
			} else {
				oneImageView.setVisibility(View.GONE);
				imagePanel.setVisibility(View.VISIBLE);

				AppUtils.showPictureGrid(getActivity(), imagePanel, urls, false);
			}
		}
	}

	private void addSingleImage(LinearLayout parent, final StyleForm17.ImageEntity item) {
		if (parent != null && item != null) {
			// Clearing first keeps rebinds from adding a second image.
			parent.removeAllViews();

			final int MAX_SIZE = AppUtils.dpToPx(200.0F);
			final int DEFAULT_SIZE = AppUtils.dpToPx(200.0F);
			boolean hasImageBounds = item.width > 0 && item.height > 0;
			// Width is fixed at 200dp and the height follows the aspect ratio; at 2x density,
			// 400px wide and an 800x600 image give 400*600/800 = 300px. Missing bounds give a
			// 400x400 square with center crop.
			int height = hasImageBounds ? MAX_SIZE * item.height / item.width : DEFAULT_SIZE;
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MAX_SIZE, height);
			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(hasImageBounds ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
			StyleHelper.loadImage(imageView, "oneshare", item.url, 0, drawablePullover, drawableObserver, null);
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The preview opens with a one-item list holding just this image, both as all
					// media and as the selection.
					List<LocalMedia> allMedia = new ArrayList<LocalMedia>();
					allMedia.add(new LocalMedia(item.url));
					List<LocalMedia> selectMedia = new ArrayList<LocalMedia>();
					selectMedia.add(new LocalMedia(item.url));
					ImagePreviewActivity.start(getActivity(), allMedia, selectMedia, 0, 0, false, 2);
				}
			});
			parent.addView(imageView, params);
		}
	}

	/**
	 * Null list or child is ignored; children fill the width and wrap their height.
	 */
	private void addItemView(LinearLayout list, View child)
	{
		if(list != null && child != null)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			list.addView(child, params);
		}
	}
}
