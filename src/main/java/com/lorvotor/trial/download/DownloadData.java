/*
 * Holds the state of one download task: ids, URLs, file names, size, progress, status, retry
 * count, error code and extra data. It moves between processes as a Parcelable. CREATOR rebuilds
 * an instance through the Parcel constructor, which calls readFromParcel. writeToParcel writes the
 * same seventeen values in the same order, so the two methods must stay in step. Because the class
 * is a Binder that returns itself from asBinder, an instance can also be handed over as an
 * IBinder. getFilePath derives a storage path from the file name, and installIfReady starts an APK
 * install when the stored path, status, retry count and action allow it.
 */
package com.lorvotor.trial.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.R;
import com.solmevo.trial.util.AppUtils;
import com.lorvotor.trial.util.cache.StoragePaths;

import java.io.File;

/**
 * 下载任务数据实体类
 *
 */
public class DownloadData extends Binder implements Parcelable, DownloadInfo {
    /**
     * Status values are not contiguous. Code that compares status numerically depends on these
     * exact values, such as installIfReady testing for 1 (STATE_PENDING).
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_FAILED = 12;
    public static final int STATE_INSTALLED = 14;
    public static final int STATE_CANCELLED = 15;
    public static final int STATE_VERIFYING = 16;
    public static final int STATE_RETRYING = 17;
    public static final int STATE_DELETED = 18;
    public static final int ACTION_NONE = 0;
    public static final int ACTION_INSTALL = 1;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_SILENT = 1;
    /**
     * 重新定义Apk数据类实体化方法
     */
    public static final Parcelable.Creator<DownloadData> CREATOR = new Parcelable.Creator() {
        public DownloadData createFromParcel(Parcel in) {
            // Delegates to createItem, which calls the Parcel constructor and therefore
            // readFromParcel.
            return createItem(in);
        }

        // Each slot of the returned array starts as null, to be filled by the caller.
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public DownloadData createItem(Parcel parcel) {
            return new DownloadData(parcel);
        }

        public DownloadData[] createArray(int size) {
            return new DownloadData[size];
        }

    };
    /**
     * 下载任务ID
     */
    private int taskId = -1;
    /**
     * 下载任务名称
     */
    private String title = "";
    /**
     * 本地存储文件名称
     */
    private String fileName = "";
    /**
     * 下载文件校验码
     */
    private String checksum = "";
    /**
     * 下载封面地址
     */
    private String coverUrl = "";
    /**
     * 下载地址
     */
    private String url = "";
    /**
     * 本地APK存储文件路径
     */
    private String apkPath = "";
    /**
     * 远程APK文件大小
     */
    private int size = -1;
    /**
     * 远程APK文件类型
     */
    private String mimeType = "";
    /**
     * 下载任务进度
     */
    private int progress;
    /**
     * 下载任务重试次数
     */
    private int retryCount = 0;
    /**
     * 下载后处理动作
     */
    private String action;
    /**
     * 下载任务状态
     */
    private int status;
    /**
     * 软件包名称
     */
    private String packageName = null;
    /**
     * 错误代码
     */
    private int errorCode = 0;
    /**
     * 附加标志
     */
    private int extraFlags = FLAG_NONE;
    /**
     * 附加数据
     */
    private String extraData = null;

    /**
     * 构造函数，创建一个下载任务数据实体对象
     */
    public DownloadData() {

    }

    /**
     * 构造函数，创建一个下载任务数据实体对象
     * 对Parcel（包裹）对象中的对象进行初始化
     *
     * @param in Parcel（包裹）对象
     */
    public DownloadData(Parcel in) {
        // Field initializers run first, then readFromParcel overwrites every field, so the
        // empty-string and -1 defaults do not survive. A string written as null is read back as
        // null.
        this.readFromParcel(in);
    }

    /**
     * 获取APK文件存储路径
     *
     * @return APK文件存储路径
     */
    public String getFilePath() {
        // Computed on each call rather than stored. It is separate from apkPath, which holds
        // whatever path was set explicitly.
        return buildFilePath(getFileName(), getStatus());
    }

    public static String buildFilePath(String fileName, int status) {
        // The result is the directory returned by StoragePaths.resolvePath for this relative
        // folder, followed by the name. For example, file name app.apk gives that directory plus
        // app.apk. With an empty name the current time in milliseconds is appended instead, so two
        // calls can return different paths.
        String storeDir = "download" + File.separator;
        // 文件名为空时以当前时间戳命名
        return new StringBuffer().append(StoragePaths.resolvePath(storeDir, 20971520L))
                .append(TextUtils.isEmpty(fileName) ? (Object) System.currentTimeMillis() : fileName).toString();
    }

    /**
     * 根据下载状态，决定后续自动安装动作
     */
    public void installIfReady() {
        // Three conditions must all hold: apkPath is non-empty, status is exactly 1
        // (STATE_PENDING), and either retryCount equals 1 or action equals the
        // label_install_immediately string. For example, status 1 with retryCount 0 and a null
        // action does nothing, while the same task with retryCount 1 installs.
        // ApplicationInit.context must be set before this runs.
        if (!TextUtils.isEmpty(getApkPath()) && getStatus() == 1 && (getRetryCount() == 1 || ApplicationInit.context.getString(R.string.label_install_immediately).equals(getAction()))) {
            // 启动安装
            AppUtils.installApk(ApplicationInit.context, getApkPath());
        }
    }

    /**
     * 获取下载任务进度
     *
     * @return 下载任务进度
     */
    @Override
    public int getProgress() {
        return progress;
    }

    /**
     * 设置下载任务进度
     *
     * @param progress 下载任务进度
     */
    @Override
	public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * 获取下载文件的MimeType
     *
     * @return Mime（多用途网际内部扩展）类型
     */
    @Override
	public String getMimeType() {
        return mimeType;
    }

    /**
     * 设置下载文件的MimeType
     *
     * @param mimeType Mime（多用途网际内部扩展）类型
     */
    @Override
	public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * 获取下载任务文件大小
     *
     * @return 下载文件大小
     */
    @Override
	public int getSize() {
        return size;
    }

    /**
     * 设置下载任务文件大小
     *
     * @param size 下载文件大小
     */
    @Override
	public void setSize(int size) {
        this.size = size;
    }

    /**
     * 获取APK文件存储（完整）路径
     *
     * @return APK文件存储路径
     */
    @Override
	public String getApkPath() {
        // Returns the stored field only; unlike getFilePath it builds nothing.
        return apkPath;
    }

    @Override
    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    /**
     * 获取下载任务地址
     *
     * @return 下载任务地址
     */
    @Override
	public String getUrl() {
        return url;
    }

    /**
     * 设置下载任务地址
     *
     * @param url 下载任务地址
     */
    @Override
	public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 获取下载任务状态
     *
     * @return 下载任务状态
     */
    @Override
	public int getStatus() {
        return status;
    }

    /**
     * 设置下载任务状态
     *
     * @param status 下载任务状态
     */
    @Override
	public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 获取后续动作
     *
     * @return 后续动作
     */
    @Override
	public String getAction() {
        return action;
    }

    /**
     * 设置后续动作
     *
     * @param action 后续动作
     */
    @Override
	public void setAction(String action) {
        this.action = action;
    }

    /**
     * 获取下载任务标题
     *
     * @return 下载任务标题
     */
    @Override
	public String getTitle() {
        return title;
    }

    /**
     * 设置下载任务标题
     *
     * @param title 下载任务标题
     */
    @Override
	public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 获取下载任务文件名称
     */
    @Override
	public String getFileName() {
        return fileName;
    }

    /**
     * 设置下载任务文件名称
     */
    @Override
	public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 获取下载文件校验码
     *
     * @return 校验码
     */
    @Override
	public String getChecksum() {
        return checksum;
    }

    /**
     * 设置下载文件校验码
     *
     * @param checksum 校验码
     */
    @Override
	public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * 获取下载封面地址
     *
     * @return 下载封面地址
     */
    @Override
	public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * 设置下载封面地址
     *
     * @param coverUrl 下载封面地址
     */
    @Override
	public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    /**
     * 获取下载任务ID
     *
     * @return 下载任务ID
     */
    @Override
	public final int getTaskId() {
        // Final, so subclasses cannot change how the task id is read.
        return taskId;
    }

    /**
     * 设置下载任务ID
     *
     * @param taskId 下载任务ID
     */
    @Override
	public final void setTaskId(int taskId) {
        // Final for the same reason as getTaskId.
        this.taskId = taskId;
    }

    /**
     * 获取软件包名称
     *
     * @return 软件包名称
     */
    @Override
	public String getPackageName() {
        return packageName;
    }

    /**
     * 设置软件包名称
     *
     * @param packageName 软件包名称
     */
    @Override
	public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * 获取下载错误代码
     *
     * @return 下载错误代码
     */
    @Override
	public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * 设置下载错误代码
     *
     * @param value 下载错误代码
     */
    @Override
	public void setErrorCode(int value) {
        this.errorCode = value;
    }

    /**
     * 获取下载重试次数
     *
     * @return 下载重试次数
     */
    @Override
	public int getRetryCount() {
        return retryCount;
    }

    /**
     * 设置下载重试次数
     *
     * @param count 下载重试次数
     */
    @Override
	public void setRetryCount(int count) {
        this.retryCount = count;
    }

    /**
     * 获取默认标记，取值范围：FLAG_NONE，FLAG_SILENT
     *
     * @return 默认标记
     */
    public int getExtraFlags() {
        // The field defaults to FLAG_NONE. Nothing here restricts the value to the two documented
        // flags.
        return this.extraFlags;
    }

    /**
     * 设置默认标记，取值范围：FLAG_NONE，FLAG_SILENT
     *
     * @param value 默认标记
     */
    public void setExtraFlags(int value) {
        this.extraFlags = value;
    }

    /**
     * 获取附加数据
     *
     * @return 附加数据
     */
    public String getExtraData() {
        return this.extraData;
    }

    /**
     * 设置附加数据
     *
     * @param value 附加数据
     */
    public void setExtraData(String value) {
        this.extraData = value;
    }

    /**
     * 从（Parcel）数据包中读取对象
     *
     * @param parcel Parcel数据包
     */
    public void readFromParcel(Parcel parcel) {
        // The read order below must mirror writeToParcel exactly, because Parcel values are
        // positional. Reordering or adding a field on only one side shifts every later value into
        // the wrong field.
        this.taskId = parcel.readInt();  //下载任务ID
        this.status = parcel.readInt();  //下载任务状态
        this.action = parcel.readString();  //后续动作
        this.packageName = parcel.readString(); //APK软件包名称
        this.title = parcel.readString();   //下载任务标题
        this.fileName = parcel.readString();    //APK文件名称
        this.url = parcel.readString(); //下载URL地址
        this.checksum = parcel.readString();    //下载文件校验值
        this.coverUrl = parcel.readString();    //下载封面地址
        this.apkPath = parcel.readString(); //APK存储完整路径
        this.size = parcel.readInt();   //APK文件大小
        this.mimeType = parcel.readString();    //MimeType类型
        this.progress = parcel.readInt();   //下载任务进度
        this.retryCount = parcel.readInt(); //下载重试次数
        this.errorCode = parcel.readInt();  //下载错误代码
        this.extraFlags = parcel.readInt(); //默认标记，取值范围：FLAG_NONE，FLAG_SILENT
        this.extraData = parcel.readString();   //附加数据
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes the seventeen values in the order readFromParcel expects. Any new field must be
        // added at the same position in both methods.
        parcel.writeInt(this.taskId);   //下载任务ID
        parcel.writeInt(this.status); //下载任务状态
        parcel.writeString(this.action); //后续动作
        parcel.writeString(this.packageName);   //APK软件包名称
        parcel.writeString(this.title); //下载任务标题
        parcel.writeString(this.fileName);  //APK文件名称
        parcel.writeString(this.url);   //下载URL地址
        parcel.writeString(this.checksum);  //下载文件校验值
        parcel.writeString(this.coverUrl);  //下载封面地址
        parcel.writeString(this.apkPath);   //APK存储完整路径
        parcel.writeInt(this.size); //APK文件大小
        parcel.writeString(this.mimeType);  //MimeType类型
        parcel.writeInt(this.progress); //下载任务进度
        parcel.writeInt(this.retryCount); //下载重试次数
        parcel.writeInt(this.errorCode); //下载错误代码
        parcel.writeInt(this.extraFlags); //默认标记，取值范围：FLAG_NONE，FLAG_SILENT
        parcel.writeString(this.extraData); //附加数据
    }

    /**
     * 下载状态监听器
     *
     */
    public static interface StatusListener {
        /**
         * 取消
         */
        public void onCancel();

        /**
         * 处理完毕
         */
        public void onFinish();
    }

    /**
     * 附加物品的描述
     */
    public int describeContents() {
        // Returns 0 because no field is a file descriptor needing special parcel handling.
        return 0;
    }

    /**
     * 获取IBinder（本地服务端对象）
     */
    public IBinder asBinder() {
        // Returning this works because the class itself extends Binder.
        return this;
    }
}
