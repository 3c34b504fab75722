/*
 * Static helpers that turn a parsed style response into pieces for display. groupForms splits the
 * response's forms into StyleGroups of adjacent forms with the same GroupIndex, findWaterfallGroup
 * handles the waterfall-flow form apart, and getGroupForm rebuilds that grouping to pick a group's
 * form. Other helpers build signed page URLs and turn HTML with images and strike markup into
 * spannables. They also parse "r,g,b,a" colors into state lists and drawables, and load images
 * through a shared BitmapCache keyed by dir and file before falling back to the ImageLoader.
 * Number and date helpers format prices kept in hundredths and timestamps kept in seconds.
 */
package com.lorvotor.trial.style;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm16;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.DateUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.NumberParser;
import com.solmevo.trial.util.UrlUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class StyleHelper {
	/**
	 * When a listener is passed, it receives the drawable and the view is left unchanged.
	 */
	public interface ImageLoadedListener{
		public void onDrawableLoaded(Drawable drawable);
	}
	
	/**
	 * Wraps only the first waterfall-flow form in a group of its own and returns null when there
	 * is none.
	 */
	public static StyleGroup findWaterfallGroup(StyleFormData styleData){
		StyleGroup group = null;
		if(styleData != null && styleData.Form != null && styleData.Form.Items != null 
				&& !styleData.Form.Items.isEmpty()){
			for(StyleForm form:styleData.Form.Items){
				if(isWaterfallFlow(form)){
					group = new StyleGroup();
					group.groupIndex = form.GroupIndex;
					group.addForm(form);
					break;
				}
			}
		}
		return group;
	}
	
	public static boolean isWaterfallFlow(StyleForm form){
		return form != null && form.getFormStyle() == FormStyle.WATERFALL_FLOW;
	}
	
	/**
	 * Null and waterfall forms are skipped. Example: GroupIndex values "1","1","0","0","2","1"
	 * give groups [1,1], [0], [0], [2], [1], because only adjacent forms merge, and "0" or an
	 * empty index never does.
	 */
	public static ArrayList<StyleGroup> groupForms(StyleFormData styleData){
		ArrayList<StyleGroup> groups = new ArrayList<StyleGroup>();
		if(styleData != null && styleData.Form != null && styleData.Form.Items != null 
				&& !styleData.Form.Items.isEmpty()){
			for(StyleForm form:styleData.Form.Items){
				if(form == null || isWaterfallFlow(form)){
					continue;
				}
				
				StyleGroup group = null;

				// Only the most recently created group is checked, so a matching index further
				// back starts a new group.
				if(!TextUtils.isEmpty(form.GroupIndex) && !"0".equals(form.GroupIndex) && groups.size() > 0){
					StyleGroup tmp = groups.get(groups.size() - 1);
					if(tmp != null && form.GroupIndex.equals(tmp.groupIndex)){
						group = tmp; 
					}
				}
				//把相邻且GroupIndex相同的表单放在同一个StyleGroup
				if(group == null){
					group = new StyleGroup();
					group.groupIndex = form.GroupIndex;
					groups.add(group);
				}
				group.addForm(form);
			}
		}
		
		return groups;
	}
	
	/**
	 * Returns the first form whose class is StyleForm16, or null when there is none.
	 */
	public static StyleForm16 findSecKillForm(StyleFormData styleData){
		StyleForm16 styleForm = null;
		if(styleData != null && styleData.Form != null && styleData.Form.Items != null 
				&& !styleData.Form.Items.isEmpty()){
			for(StyleForm form:styleData.Form.Items){
				if(form instanceof StyleForm16){
					styleForm = (StyleForm16)form;
					break;
				}
			}
		}
		return styleForm;
	}
	
	/**
	 * The groups are rebuilt on each call, so every group starts at selected index 0 and this
	 * returns that group's first form, not a tab chosen elsewhere.
	 */
	public static StyleForm getGroupForm(StyleFormData styleData, int groupPosition){
		StyleForm styleForm = null;
		
		if(styleData != null && groupPosition >= 0){
			ArrayList<StyleGroup> groups = StyleHelper.groupForms(styleData);
			if(groups != null && !groups.isEmpty() && groupPosition < groups.size()){
				StyleGroup group = groups.get(groupPosition);
				if(group != null){
					styleForm = group.getSelectedForm();
				}
			}
		}
		
		return styleForm;
	}
	
	public static ContentValues buildPageParams(int pageIndex,int pageSize, String tag){
		ContentValues params = new ContentValues();
		params.put("PageIndex", pageIndex);
		params.put("PageSize", pageSize);
		params.put("Tag", tag);
		return params;
	}
	
	/**
	 * Each non-empty key adds "&key=value" straight after apiName, with null values written as
	 * empty and values added unencoded. The order follows the iteration of ContentValues, not the
	 * order of insertion. An empty apiName yields an empty string, which is still passed to
	 * signUrl.
	 */
	public static String buildUrl(String apiName, ContentValues params){
		StringBuilder buf = new StringBuilder();
		if(!TextUtils.isEmpty(apiName)){
			buf.append(apiName);
			if(params != null && params.size() > 0){
				Set<Map.Entry<String, Object>> items = params.valueSet();
				for(Map.Entry<String, Object> item : items){
					if(item == null){
						continue;
					}
					String key = item.getKey();
					if(TextUtils.isEmpty(key)){
						continue;
					}
					Object value = item.getValue();
					buf.append("&").append(key).append("=").append((value == null) ? "" : value.toString());
				}
			}
		}
		
		return UrlUtils.signUrl(null, buf.toString());
	}
	
	/**
	 * Turns off the strike drawing, so text marked with this span shows plain.
	 */
	static class MyStrikethroughSpan extends StrikethroughSpan{
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setStrikeThruText(false);
		} 
	}
	
	/**
	 * Example: "a<strike>b</strike>c" splits into "a<strike>b" and "c". Here "a" is parsed as HTML
	 * with 19dp images, "b" is added as plain text with the span, and "c" is parsed with imgSize.
	 */
	public static SpannableStringBuilder buildRichText(Context context, String text, 
			ImageLoader loader, int imgSize, final BitmapCache cache){
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		
		if(!TextUtils.isEmpty(text)){
			// Five &nbsp; in a row become four; the shorter run that results is not rescanned.
			text = text.replaceAll("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;", "&nbsp;&nbsp;&nbsp;&nbsp;");
			String[] strikes = text.split("</strike>");
			// String.split drops trailing empty pieces, so "a<strike>b</strike>" gives one piece
			// and the whole text goes through fromHtmlWithImages with its tags intact.
			if(strikes != null && strikes.length > 1){
				for(int i = 0;i < strikes.length;i++){
					String strike = strikes[i];
					String[] strikethroughs = strike.split("<strike>");
					if(strikethroughs != null && strikethroughs.length > 1){
						spannableStringBuilder.append(toHtmlText(strikethroughs[0], loader, cache));
						SpannableString spanStr = new SpannableString(strikethroughs[1]);
						spanStr.setSpan(new MyStrikethroughSpan(), 0, strikethroughs[1].length(), 
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						spannableStringBuilder.append(spanStr);
					}else{
						spannableStringBuilder.append(fromHtmlWithImages(strike, loader, imgSize, cache));
					}
				}

			}else{
				spannableStringBuilder.append(fromHtmlWithImages(text, loader, imgSize, cache));
			}

		}

		return spannableStringBuilder;
	}
	
	/**
	 * 19dp is converted to pixels and rounded to the nearest whole pixel by adding 0.5 before
	 * truncating.
	 */
	public static CharSequence toHtmlText(String text, ImageLoader loader, BitmapCache cache) {
		return fromHtmlWithImages(text, loader, (int)(AppUtils.dipToPxFloat(19) + 0.5f), cache);
	}
	
	public static CharSequence fromHtmlWithImages(String text, final ImageLoader loader, final int imgSize, 
			final BitmapCache cache) {
        // Html.fromHtml calls the getter for each image source while it parses. The cache is tried
        // first, and the loader is asked only on a miss. A fetched image is cached only when it is
        // a non-empty BitmapDrawable and the source is non-empty.
        return Html.fromHtml(text, new Html.ImageGetter() { 
            @Override
            public Drawable getDrawable(String source) { 
            	boolean useCacheBitmap = (cache != null);
            	
            	boolean hasCacheBitmap = false;
            	
        		Drawable cacheDrawable = null;

        		if(useCacheBitmap){
        			cacheDrawable = cache.get(source);
        			hasCacheBitmap = !BitmapUtils.isDrawableEmpty(cacheDrawable);
        			if(!hasCacheBitmap){
        				cacheDrawable = null;
        			}
        		}
        		
        		if(!hasCacheBitmap && loader != null){
        			Drawable newDrawable = loader.fetchDrawable(0, null, source, 0);
        			cacheDrawable = newDrawable;
        			
        			if(!BitmapUtils.isDrawableEmpty(newDrawable)){
        				if(newDrawable instanceof BitmapDrawable && useCacheBitmap && !TextUtils.isEmpty(source)){
        					cache.put(source, (BitmapDrawable)newDrawable);
        				}
        			}
        		}
        		
        		Drawable result = cacheDrawable;

        		if(result != null){
        			// Html requires bounds on the drawable or it draws nothing, so imgSize is used,
        			// or the intrinsic size when imgSize is not positive.
        			if(imgSize > 0){
        				result.setBounds(0, 0, imgSize, imgSize);
        			}else{
        				result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
        			}
        		}
    			return result;
            } 
        }, null);
    }
	
	/*去除两边的换行符*/
	public static String trimLineBreaks(String text){	
		// Each pass removes one break, trying the start before the end, until neither end has one.
		// Example: "\r\n\nab\r" becomes "ab". A null input comes back as null.
		if(text != null){
			boolean isRemoving = true;
			
			while(isRemoving){
				if(text.startsWith("\r\n")){
					text = text.replaceFirst("\r\n", "");
				}else if(text.startsWith("\r")){
					text = text.replaceFirst("\r", ""); 
				}else if(text.startsWith("\n")){
					text = text.replaceFirst("\n", ""); 
				}else if(text.endsWith("\r\n")){
					text = text.substring(0, text.lastIndexOf("\r\n"));
				}else if(text.endsWith("\r")){
					text = text.substring(0, text.lastIndexOf("\r"));
				}else if(text.endsWith("\n")){
					text = text.substring(0, text.lastIndexOf("\n"));
				}else{
					isRemoving = false;
				}
			}
		}
		
		return text;
	}
	
	/**
	 * Uses "<br>" when present and looks for "<br/>" only otherwise. The text is rebuilt with
	 * &nbsp; after each segment ending in "</a>". Example: "<a>x</a><br>y" becomes
	 * "<a>x</a>&nbsp;<br>y". Because split drops a trailing empty piece, isLast puts the final tag
	 * back, as in "a<br>" becoming "a<br>".
	 */
	public static String normalizeLineBreaks(String text){
		if(!TextUtils.isEmpty(text)){
			String breakTag = "<br>";
			boolean hasLineBreak = text.contains(breakTag);
			
			if(!hasLineBreak){
				breakTag = "<br/>";
				hasLineBreak = text.contains(breakTag);
			}
			
			if(hasLineBreak){
				StringBuilder buf = new StringBuilder();
				boolean isFrist = text.startsWith(breakTag);
				boolean isLast = text.endsWith(breakTag);
				String[] breaks = text.split(breakTag);
				if(breaks != null){
					buf.append(isFrist ? breakTag : "");
					for(int i = 0;i < breaks.length;i++){
						String str = breaks[i];
						buf.append(str);
						// A link directly before a line break gets a trailing &nbsp;.
						if(str.endsWith("</a>")){
							buf.append("&nbsp;");
						}
						if(i < breaks.length - 1){
							buf.append(breakTag);
						}
					}
					buf.append(isLast ? breakTag : "");
				}
				text = buf.toString();
			}
		}
		return text;
	}
	
	/**
	 * Expects decimal "r,g,b,a" with alpha last. For example, "255,0,0,128" gives Color.argb(128,
	 * 255, 0, 0). Null, fewer than four parts or non-numbers are logged and give 0, which is fully
	 * transparent.
	 */
	public static int parseColor(String colorStr){
		int color = 0;
		
		try{
			String[] colorParam = colorStr.split(",");
			int r = Integer.parseInt(colorParam[0]);
			int g = Integer.parseInt(colorParam[1]);
			int b = Integer.parseInt(colorParam[2]);
			int a = Integer.parseInt(colorParam[3]);
			color = Color.argb(a, r, g, b);
		}catch(Exception e){
			Logger.error(e);
		}
		
		return color;
	}
	
	/**
	 * A ColorStateList takes the first entry whose states match, so the empty set must come last
	 * as the default. Selected, pressed and focused all share one color.
	 */
	public static ColorStateList buildColorStateList(String selectedColor, String defaultColor){
		ColorStateList colorStateList = null;
		
		try{
			int selected = parseColor(selectedColor);
			int normal = parseColor(defaultColor);
			
			int[] colors = {selected, selected, selected, normal};
			int[][] states = {
				    {android.R.attr.state_selected}, 
				    {android.R.attr.state_pressed},
				    {android.R.attr.state_focused},
				    {               }
			};
			colorStateList = new ColorStateList(states,colors);
		}catch(Exception e){
			Logger.error(e);
		}

		return colorStateList;
	}
	
	public static StateListDrawable buildStateDrawable(String selected, String normal, int round){
		int selectedColor = parseColor(selected);
		int normalColor = parseColor(normal);
		return buildStateDrawableFromColors(selectedColor, normalColor, round);
	}
	
	/**
	 * Same state order as the color list: the first match wins, and the empty state array, placed
	 * last, matches everything else. round is the corner radius in pixels.
	 */
	public static StateListDrawable buildStateDrawableFromColors(int selectedColor, int normalColor, int round){
		StateListDrawable stateListDrawable = new StateListDrawable();
		
		try{
			GradientDrawable selectedDrawable = new GradientDrawable();
			selectedDrawable.setColor(selectedColor);
			selectedDrawable.setCornerRadius(round);
			
			GradientDrawable normalDrawable = new GradientDrawable();
			normalDrawable.setColor(normalColor);
			normalDrawable.setCornerRadius(round);
			
			stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
			stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
			stateListDrawable.addState(new int[]{android.R.attr.state_focused}, selectedDrawable);
			stateListDrawable.addState(new int[]{}, normalDrawable);
		}catch(Exception e){
			Logger.error(e);
		}
		
		return stateListDrawable;
	}
	
	/**
	 * Rounds to one decimal through Math.round on the value times ten. For example, "3.46" gives
	 * 34.6, which rounds to 35 and becomes "3.5". "4" gives "4.0", and input that cannot be parsed
	 * gives "0.0".
	 */
	public static String roundFloatString(String floatStr){
		String result = "0.0";
		
		try{
			float fl = Float.parseFloat(floatStr);
			fl = Math.round(fl * 10) / 10.0f;
			result = "" + fl;
		}catch(Exception e){
			Logger.error(e);
		}
		
		return result;
	}
	
	/*
	 * 0.1-0.9转0.5
	 */
	public static float roundToHalf(String floatStr){
		// Truncates to tenths, then writes any non-zero tenth as .5. For example, "3.7" and "3.95"
		// give 37 and 39, so both become 3.5. For "-0.3", i is -3 and i % 10 is negative, so the
		// result is 0.0.
		float result = 0.0f;

		try{
			float fl = Float.parseFloat(floatStr);
			int i = (int)(fl * 10);
			String str = "" + (i / 10) + "." + ((i % 10 > 0) ? "5" : "0");
			result = Float.parseFloat(str);
		}catch(Exception e){
			Logger.error(e);
		}
		
		return result;
	}

	/**
	 * A cache hit is shown at once. Otherwise the loader's callback may arrive later, and with no
	 * tag check it sets the background of whatever view was passed in.
	 */
	@SuppressLint("NewApi")
	public static void loadBackground(final View view, final String dir, final String file, final int type, 
			final ImageLoader imageLoader, final BitmapCache cache, final ImageLoadedListener listener) {
		if(!TextUtils.isEmpty(file)){
			// The cache key is "dir_file", or just file when dir is empty, and the same key form
			// is used by loadImage.
			final String dk = ((TextUtils.isEmpty(dir)) ? "":(dir + "_")) + file;
			boolean isCached = false;
			
			if(cache != null){
				BitmapDrawable cacheDrawable = cache.get(dk);
				if(!BitmapUtils.isDrawableEmpty(cacheDrawable)){
					isCached = true;
					if(listener != null){
						listener.onDrawableLoaded(cacheDrawable);
					}else if(view != null){
						view.setBackground(cacheDrawable);
					}
				}
			}
			
			if(!isCached && imageLoader != null){
				imageLoader.loadImage(dir, file, type, new ImageLoader.LoadCallback(){
					@Override
					public void onLoaded(int w, Drawable drawable, String path) {
						if(!BitmapUtils.isDrawableEmpty(drawable) && drawable instanceof BitmapDrawable){
							if(listener != null){
								listener.onDrawableLoaded(drawable);
							}else if(view != null){
								view.setBackground(drawable);
							}
							
							if(cache != null && !TextUtils.isEmpty(dk)){
								cache.put(dk, (BitmapDrawable)drawable);
							}
						}
					}
				});
			}
		}
	}
	
	public static void loadImage(final ImageView view, final String dir, final String file, final int type, 
			final ImageLoader imageLoader, final BitmapCache cache, final ImageLoadedListener listener) {
		if(!TextUtils.isEmpty(file)){
			final String dk = ((TextUtils.isEmpty(dir)) ? "":(dir + "_")) + file;
			boolean isCached = false;
			
			if(cache != null){
				BitmapDrawable cacheDrawable = cache.get(dk);
				if(!BitmapUtils.isDrawableEmpty(cacheDrawable)){
					isCached = true;
					if(listener != null){
						listener.onDrawableLoaded(cacheDrawable);
					}else if(view != null){
						view.setImageDrawable(cacheDrawable);
					}
				}
			}
			
			if(view != null){
				// 记录当前请求的图片，复用的控件只显示最后一次请求的结果
				view.setTag(R.id.image_url_tag, dk);
			}
			if(!isCached && imageLoader != null){
				imageLoader.loadImage(dir, file, type, new ImageLoader.LoadCallback(){
					@Override
					public void onLoaded(int w, Drawable drawable, String path) {
						if(!BitmapUtils.isDrawableEmpty(drawable) && drawable instanceof BitmapDrawable){
							if(listener != null){
								listener.onDrawableLoaded(drawable);
							}else if(view != null && dk.equals(view.getTag(R.id.image_url_tag))){
								view.setImageDrawable(drawable);
							}
							
							if(cache != null && !TextUtils.isEmpty(dk)){
								cache.put(dk, (BitmapDrawable)drawable);
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * The int is in hundredths; for example, 1999 becomes 19.99 before formatting.
	 */
	public static String formatPrice(int costPrice){
		return NumberParser.formatDecimal((double)costPrice/100, true);
	}
	
	/**
	 * If the discount is larger than the cost, the full cost is shown. For example, 500 and 800
	 * give 500 rather than a negative price.
	 */
	public static String formatDiscountPrice(int costPrice, int discountMoney){
		int priceInt = costPrice - discountMoney;
		if(priceInt < 0)
		{
			priceInt = costPrice;
		}
		return formatPrice(priceInt);
	}
	
	/**
	 * Timestamps are seconds, turned into milliseconds by appending "000". An empty or null value
	 * becomes "0", so both ends are always formatted, and a non-numeric value throws
	 * NumberFormatException. The slashes become dots, giving "yyyy.MM.dd-yyyy.MM.dd".
	 */
	public static String formatDateRange(String exStartTime, String exEndTime){
		exStartTime = TextUtils.isEmpty(exStartTime) ? "0" : exStartTime;
		exEndTime = TextUtils.isEmpty(exEndTime) ? "0" : exEndTime;
		String res = "";
		if(exStartTime!= null){
			res += DateUtils.formatMillis("yyyy/MM/dd", Long.parseLong(exStartTime+"000"));
		}
		if(exEndTime!= null){
			res += "-";
			res += DateUtils.formatMillis("yyyy/MM/dd", Long.parseLong(exEndTime+"000"));
		}
		return res.replaceAll("/", ".");
	}
	
	/**
	 * Codes 1, 2 and 3 get their own names, and any other value, including 0, gets the first name
	 * as the default.
	 */
	public static String getPlatformName(int platform){
		String sourceName = "拼多多";
		if(platform == 1){
			sourceName = "京东";
		}else if(platform == 2){
			sourceName = "淘宝";
		}else if(platform == 3){
			sourceName = "天猫";
		}
		return sourceName;
	}
}
