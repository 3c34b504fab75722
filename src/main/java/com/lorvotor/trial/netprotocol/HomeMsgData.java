/*
 * Holds six int counters read from a home-message response.
 */
package com.lorvotor.trial.netprotocol;

public class HomeMsgData extends BaseNdData {
    public int TobeevaluatedNum;
    public int ReturnoffundsNum;
    public int TobedrawnNum;
    public int MessagesNum;
    public int PendingorderNum;
    public int OrdertobeconfirmedNum;
}
