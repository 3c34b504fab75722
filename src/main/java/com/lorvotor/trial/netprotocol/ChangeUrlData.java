/*
 * Plain response holder with an int Status, a Description and a Url string.
 */
package com.lorvotor.trial.netprotocol;

public class ChangeUrlData extends BaseNdData {
    public int Status;
    public String Description;
    public String Url;
}
