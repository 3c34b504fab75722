/*
 * Plain holder of three strings: sharePrice, Url and couponPrice.
 */
package com.lorvotor.trial.netprotocol;

public class OnekeyData extends BaseNdData {
    public String sharePrice;
    public String Url;
    public String couponPrice;
}
