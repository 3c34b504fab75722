/*
 * Renders search-history rows for a list: the caller sets a list of SearchHistoryItem and a
 * current keyword, and getView styles each row by the item's type. With a keyword present, every
 * match of it inside the row text is coloured and bolded and the delete button is hidden. With no
 * keyword, the row shows a delete button whose tag carries the item. Tapping delete removes the
 * entry through SearchHistoryManager and from the in-memory list, then redraws; if the list is
 * then empty and the host is SearchInputActivity, that activity's checkPhoneCallState is called.
 */
package com.lorvotor.trial.search;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.R;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;
import com.lorvotor.trial.view.PLA_AbsListView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchHistoryAdapter extends BaseAdapter {

	public SearchHistoryAdapter(Activity activity, SearchHistoryManager manager) {
		super();
		this.activity = activity;
		historyManager = manager;
	}

	/**
	 * Current search text; when non-empty it switches text rows into highlight mode and is
	 * compiled as a regular expression, not matched literally.
	 */
	private String keyword;
	public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
	public String getKeyword() {
        return keyword;
    }
	
	/**
	 * Held by reference from the caller, and the delete handler removes entries from this same
	 * list object.
	 */
	private ArrayList<SearchHistoryItem> items;
	public void setItems(ArrayList<SearchHistoryItem> items) {
        this.items = items;
    }
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// A null or empty list yields null instead of an exception; any other position goes
		// straight to ArrayList.get.
		return (items == null || items.isEmpty()) ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a view is inflated only when none is passed in, then sized to full
		// width and 60 dp using the custom list's own LayoutParams type.
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.item_search_history, null);
			convertView.setLayoutParams(new PLA_AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(60.0f)));
		}
        SearchHistoryItem item = items.get(position);
        if (item != null) {
        	ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
        	TextView nameView = (TextView) convertView.findViewById(R.id.name);
        	View deleteView = convertView.findViewById(R.id.del);
        	// A new listener is attached on every bind and reads the item from the delete view's
        	// tag, not from position, so a recycled row deletes whichever item was last tagged on
        	// it.
        	deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null) {
						SearchHistoryItem deleted = (SearchHistoryItem)v.getTag();
						// Empty text skips the database and list removal, but the list is still
						// re-set and redrawn below.
						if (!TextUtils.isEmpty(deleted.text)) {
							historyManager.deleteHistory(deleted.text);
							items.remove(deleted);
							if (items == null || items.size() == 0) {
								if (activity instanceof SearchInputActivity) {
				                    ((SearchInputActivity) activity).checkPhoneCallState();
				                }
							}
						}
						setItems(items);
						notifyDataSetChanged();
					}
				}
			});
        	// Type 0 matches the blank rows made by SearchHistoryManager.padItems and type 3
        	// matches the row its clearItem builds; any other type leaves the row as inflated or
        	// recycled.
        	switch (item.type) {
			case 0:
				// empty placeholder row
				nameView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
				nameView.setText("");
				nameView.setVisibility(View.GONE);
				convertView.setTag(null);
				break;
			case 1:
			case 2:
			case 3:
	            if (item.type == 1 || item.type == 2) {
	            	// Type 1 always gets the history icon, while type 2 gets it only when there is
	            	// no keyword. Example: a type 2 row with keyword "ab" shows
	            	// ic_edittext_search.
	            	int res = (item.type == 1 || TextUtils.isEmpty(keyword))
	            			? R.drawable.ic_search_history : R.drawable.ic_edittext_search;
	            	imageView.setImageResource(res);
	            	if (!TextUtils.isEmpty(keyword)) {
	            		SpannableString ss = new SpannableString(item.text);
	            		try {
		            		// Input such as "(" makes compile throw; the catch logs it and the row
		            		// still shows the plain text. Each non-overlapping match receives both
		            		// a colour span and a bold span.
		            		Pattern pattern = Pattern.compile(keyword);
		                    Matcher matcher = pattern.matcher(ss);
		                    while (matcher.find()) {
		                    	ss.setSpan(new ForegroundColorSpan(ApplicationInit.context.getResources().getColor(R.color.common_color)), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		                    	// A RelativeSizeSpan of 1.0 leaves the size unchanged, and the
		                    	// overrides add fake bold to both drawing and measuring so the
		                    	// measured width matches the drawn text.
		                    	ss.setSpan(new RelativeSizeSpan(1.0f){
		                    		@Override
		    						public void updateDrawState(TextPaint ds) {
		    							super.updateDrawState(ds);
		    							ds.setFakeBoldText(true);
		    						}
		    						@Override
		    						public void updateMeasureState(TextPaint paint) {
		    							super.updateMeasureState(paint);
		    							paint.setFakeBoldText(true);
		    						}
		                    	}, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		                    }
	            		} catch (Exception e) {
	            			Logger.debug("$$$ Pattern throw Exception");
	            		}
	                    nameView.setText(ss);
	                    // While a keyword is being typed, rows cannot be deleted.
	                    deleteView.setVisibility(View.GONE);
	            	} else {
	            		nameView.setText(item.text);
	            		deleteView.setVisibility(View.VISIBLE);
	            		deleteView.setTag(item);
	            	}
	            } else if (item.type == 3) {
	            	nameView.setGravity(Gravity.CENTER);
	            	nameView.setText(item.text);
	            }
	            // Text rows carry their item as the row tag; the blank type 0 row has its tag
	            // cleared instead.
	            convertView.setTag(item);
				break;
			default:
				break;
			}
        }
		return convertView;
	}
	private Activity activity;
	private SearchHistoryManager historyManager;
}
