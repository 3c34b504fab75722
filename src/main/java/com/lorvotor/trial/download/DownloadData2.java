/*
 * Holds the details of one download (source URL, file name, path, title, total and downloaded byte
 * counts, id string, MIME type, last-modified time and state) as a mutable bean read and written
 * only through its accessors; nothing here checks the values or links them to each other.
 */
package com.lorvotor.trial.download;

public class DownloadData2 {

	private String url;
	private String fileName;
	private String path;
	private String title;
	/**
	 * A plain long with no range check, so a caller may store any value, including a negative one.
	 */
	private long totalSize;
	private String idString;
	private long downloadedSize;
	private String mimeType;
	private long lastModified;
	private String state;

	/**
	 * Assigns every field null or zero explicitly, the same values Java gives by default, so a new
	 * instance reports zero sizes and null strings until its setters run.
	 */
	public DownloadData2() {
		url = null;
		fileName = null;
		path = null;
		title = null;
		totalSize = 0;
		idString = null;
		downloadedSize = 0;
		mimeType = null;
		lastModified = 0;
		state = null;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getUrl() {
		return url;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getIdString() {
		return idString;
	}

	public void setIdString(String idString) {
		this.idString = idString;
	}

}
