/*
 * Holds an int Status plus description, title, amount and tip strings for a cash withdrawal.
 */
package com.lorvotor.trial.netprotocol;

public class TakeCashData extends BaseNdData {
    public int Status;
    public String Description;
    
    public String AccountTitle;
    public String SuccessTitle;
    
    public String ArrivalAmount;
    public String ExpectedAccountsTitle;
    public String HandlingTipBox;
}
