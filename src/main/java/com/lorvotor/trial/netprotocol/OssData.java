/*
 * Holds access-key credentials, a security token, endpoint, storage URL and bucket name, plus
 * ResRows strings.
 */
package com.lorvotor.trial.netprotocol;

import java.util.ArrayList;

public class OssData extends BaseNdData {
    public String AccessKeyId;
    public String AccessKeySecret;   
    public String SecurityToken;     
    public String EndPoint;          
    public String OssUrl;
    public String BucketName;
    public ArrayList<String> ResRows;
}
