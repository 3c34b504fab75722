/*
 * Plain holder filled through setters: a name for titles and the folder dialog, an image count,
 * and the list the grid shows.
 */
package com.lorvotor.trial.image.selector;

import java.util.ArrayList;
import java.util.List;

/**
 * A directory of local pictures as ImageFolderLoader groups them (or the folder of all pictures).
 */
public class LocalMediaFolder {
	private String name;
	private String path;
	private String firstImagePath;
	/**
	 * Set on its own and not derived from images, so the count in the folder dialog is whatever
	 * the loader stores.
	 */
	private int imageNum;
	/**
	 * Starts as an empty list, so getImages returns a list even before setImages is called.
	 */
	private List<LocalMedia> images = new ArrayList<LocalMedia>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}

	public int getImageNum() {
		return imageNum;
	}

	public void setImageNum(int imageNum) {
		this.imageNum = imageNum;
	}

	public List<LocalMedia> getImages() {
		return images;
	}

	public void setImages(List<LocalMedia> images) {
		this.images = images;
	}
}
