/*
 * Result holder: share count, int Status, description, error message and int Success.
 */
package com.lorvotor.trial.netprotocol;

public class ResultData extends BaseNdData {
    public int ShareNum;
    public int Status;
    public String Description;
    public String ErrorMsg;
    public int Success;
}
