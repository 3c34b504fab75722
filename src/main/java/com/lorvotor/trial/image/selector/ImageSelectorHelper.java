/*
 * Wraps each URL in a PictureItem, with the URL itself as the big image and, as the small one, the
 * URL plus the zone's suffix for thumbSize. It then hands the list to AppUtils.showPictureGrid for
 * the panel.
 */
package com.lorvotor.trial.image.selector;

import android.app.Activity;
import android.widget.LinearLayout;

import com.lorvotor.trial.netprotocol.PictureItem;
import com.lorvotor.trial.style.StyleZoneManager;
import com.solmevo.trial.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows server pictures (appeal and evaluation images) as a grid of thumbnails that open the
 * full-size pictures in ImagePreviewActivity.
 */
public class ImageSelectorHelper {

	/**
	 * @param thumbSize the thumbnail size whose URL suffix the zone config gives (150, 160, 360)
	 */
	public static void showImages(Activity activity, LinearLayout panel, List<String> urls, int thumbSize) {
		// Without an activity or panel nothing is drawn; a null URL list still calls
		// showPictureGrid, with an empty list.
		if (activity == null || panel == null) {
			return;
		}
		ArrayList<PictureItem> items = new ArrayList<PictureItem>();
		if (urls != null) {
			for (String url : urls) {
				PictureItem item = new PictureItem();
				item.BigImg = url;
				item.SmallImg = StyleZoneManager.appendImageSuffix(url, thumbSize);
				items.add(item);
			}
		}
		AppUtils.showPictureGrid(activity, panel, items, false);
	}
}
