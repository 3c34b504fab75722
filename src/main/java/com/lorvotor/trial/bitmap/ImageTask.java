/*
 * Bundles what is needed to load one image into an ImageView: the URL, the target view and an
 * animate flag, plus an optional list view with row position, a placeholder resource id, a
 * ScreenSize and a LoadCallback listener. The listener is set only by assigning the field, since
 * no constructor takes it. The class has no behaviour, and every field is public and mutable.
 */
package com.lorvotor.trial.bitmap;

import android.widget.AbsListView;
import android.widget.ImageView;

import com.lorvotor.trial.pullover.ImageLoader;
import com.solmevo.trial.util.ScreenSize;

public class ImageTask {

	public static final int DEFAULT_TAG_KEY = 1001;
	
	public String url;
	public AbsListView listView;
	public int position;
	public ImageView imageView;
	public boolean animate;
	public int placeholderId;
	public ScreenSize size;

	public ImageLoader.LoadCallback listener;

	public ImageTask() {
		;
	}

	public ImageTask(AbsListView listView, int position, ImageView imageView, boolean animate, String url) {
		super();
		this.listView = listView;
		this.position = position;
		this.imageView = imageView;
		this.animate = animate;
		this.url = url;
	}

	public ImageTask(AbsListView listView, int position, ImageView imageView, boolean animate, String url,
			int placeholderId, ScreenSize size) {
		super();
		this.listView = listView;
		this.position = position;
		this.imageView = imageView;
		this.animate = animate;
		this.url = url;
		this.placeholderId = placeholderId;
		this.size = size;
	}

	/**
	 * Leaves listView and size null and position and placeholderId at 0.
	 */
	public ImageTask(ImageView imageView, boolean animate, String url) {
		super();
		this.imageView = imageView;
		this.animate = animate;
		this.url = url;
	}
	
}
