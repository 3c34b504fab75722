/*
 * StyleFormData response that also carries a Description and an int Status.
 */
package com.lorvotor.trial.netprotocol;

public class ResultFormData extends StyleFormData {
    public String Description;
    public int Status;
}
