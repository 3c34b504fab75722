/*
 * Plain holder for the result of one update check. UpdateChecker fills status, file URL, content
 * and version from the server reply and reads them back. It uses them to choose between a toast
 * and an update offer. The remaining fields are carried and copied but are not touched by the
 * checker.
 */
package com.lorvotor.trial.update;

public class UpdateInfo {

    /**
     * A new instance's int status defaults to 0, which equals STATE_OK. That is why the checker
     * sets PENDING explicitly before parsing.
     */
    public static final int STATE_OK = 0;
    public static final int STATE_PENDING = 1;

    private int status;

    private String fileUrl;

    private String content;

    private String version;

    private int type;

    private String title;

    private String hash;

    private String sizeText;

    private String note;

    private String extra;

    private int priority;

    private boolean forced = false;

    public UpdateInfo() {
    }

    /**
     * Copies every field one by one; info must not be null. The copy shares the source's strings.
     */
    public UpdateInfo(UpdateInfo info) {
        status = info.status;
        fileUrl = info.fileUrl;
        content = info.content;
        version = info.version;
        type = info.type;
        title = info.title;
        hash = info.hash;
        sizeText = info.sizeText;
        note = info.note;
        extra = info.extra;
        priority = info.priority;
        forced = info.forced;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
