/*
 * Parcelable value object carrying an int code plus descriptive strings, a header map and a URL
 * list. The constructors fill different subsets: the token form stores its URL under a reserved
 * header key read by getDefaultUrl, while the varargs form fills the URL list. A call with exactly
 * three strings picks the token form, because Java tries fixed-arity overloads before varargs.
 * writeToParcel and readFromParcel must handle the fields in the same order and types, since a
 * Parcel holds no field names; CREATOR rebuilds instances through the Parcel constructor.
 */
package com.lorvotor.trial.download;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ResultMessage implements Parcelable {

    /**
     * Nothing in this class limits code to these values; getCode returns whatever int was set.
     */
    public static final int CODE_NEG_90 = -90;
    public static final int CODE_NEG_21 = -21;
    public static final int CODE_NEG_20 = -20;
    public static final int CODE_NEG_14 = -14;
    public static final int CODE_NEG_13 = -13;
    public static final int CODE_NEG_12 = -12;
    public static final int CODE_NEG_11 = -11;
    public static final int CODE_NEG_9 = -9;
    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_5 = 5;

    /**
     * The default URL lives inside headers under this key, so it is parceled with them; putHeader
     * with the same key overwrites it.
     */
    private static final String defaultUrlKey = "__default_url";

    private int code;
    private String name;
    private String label;
    private String source;
    private int priority;
    private String checksum;
    /**
     * Created at declaration because readFromParcel reads into this existing map rather than
     * assigning a new one.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();
    private int flags;
    private String token;
    /**
     * Also filled in place by readFromParcel, so it must not be null at that point.
     */
    private List<String> urls = new ArrayList<String>();
    private String version;
    private String channel;
    private String region;
    private String sign;
    private String iconUrl;
    private String title;
    private String description;


    public ResultMessage(int code) {
        this.code = code;
    }

    public ResultMessage(int code, String name, String defaultUrl, String token) {
        this.code = code;
        this.name = name;
        this.token = token;
        // Stored even when defaultUrl is null.
        headers.put(defaultUrlKey, defaultUrl);
    }

    public ResultMessage(int code, String name, String label, String... urls) {
        this.code = code;
        this.name = name;
        this.label = label;
        // A null or empty varargs leaves the list empty but never null.
        if (urls != null && urls.length > 0)
            this.urls.addAll(Arrays.asList(urls));
    }

    public ResultMessage(Parcel in) {
        readFromParcel(in);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultUrl() {
        // Null when no default URL was ever set.
        return headers.get(defaultUrlKey);
    }

    public void setDefaultUrl(String url) {
        headers.put(defaultUrlKey, url);
    }

    public void putHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * Returns the live map, so callers' changes alter this object.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The live list is returned; addUrl and callers share it.
     */
    public List<String> getUrls() {
        return urls;
    }

    /**
     * A null argument is ignored and keeps the current list; any other list is adopted as is.
     */
    public void setUrls(List<String> urls) {
        if (urls != null)
            this.urls = urls;
    }

    public void addUrl(String url) {
        urls.add(url);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;

    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Called from the Parcel constructor while headers and urls are still empty. Each read must
     * match the corresponding write in writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        this.code = in.readInt();
        this.name = in.readString();
        this.label = in.readString();
        this.source = in.readString();
        this.priority = in.readInt();
        this.checksum = in.readString();
        // This class's loader is used to rebuild the map entries.
        in.readMap(headers, getClass().getClassLoader());
        this.flags = in.readInt();
        this.token = in.readString();
        in.readStringList(urls);
        this.version = in.readString();
        this.channel = in.readString();
        this.region = in.readString();
        this.sign = in.readString();
        this.iconUrl = in.readString();
        this.title = in.readString();
        this.description = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags parameter is the Parcelable write flag, not this.flags, which is written
        // separately below.
        dest.writeInt(this.code);
        dest.writeString(this.name);
        dest.writeString(this.label);
        dest.writeString(this.source);
        dest.writeInt(this.priority);
        dest.writeString(this.checksum);
        dest.writeMap(headers);
        dest.writeInt(this.flags);
        dest.writeString(this.token);
        dest.writeStringList(this.urls);
        dest.writeString(this.version);
        dest.writeString(this.channel);
        dest.writeString(this.region);
        dest.writeString(this.sign);
        dest.writeString(this.iconUrl);
        dest.writeString(this.title);
        dest.writeString(this.description);
    }

    /**
     * Parcelable requires a public static field with this exact name to recreate instances.
     */
    public static final Parcelable.Creator<ResultMessage> CREATOR = new Parcelable.Creator<ResultMessage>() {

        @Override
        public ResultMessage createFromParcel(Parcel source) {
            return new ResultMessage(source);
        }

        @Override
        public ResultMessage[] newArray(int size) {
            return new ResultMessage[size];
        }
    };

}
