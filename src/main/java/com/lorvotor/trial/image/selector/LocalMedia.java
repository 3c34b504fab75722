/*
 * Keeps a path with an optional modification time and duration; only the path is read back here.
 */
package com.lorvotor.trial.image.selector;

import java.io.Serializable;

/**
 * One local picture (or video) found by ImageFolderLoader, or a path/URL handed to the previewer.
 * Serializable because lists of it travel as intent extras between the picker, the previewer and
 * the screens that open them.
 */
public class LocalMedia implements Serializable {
	private String path;
	private long lastUpdateAt;
	private int duration;

	/**
	 * Path only, so lastUpdateAt and duration stay 0, as with the camera result in
	 * ImageSelectorActivity.
	 */
	public LocalMedia(String path) {
		this.path = path;
	}

	public LocalMedia(String path, long lastUpdateAt, int duration) {
		this.path = path;
		this.lastUpdateAt = lastUpdateAt;
		this.duration = duration;
	}

	public String getPath() {
		return path;
	}
}
