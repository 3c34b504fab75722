/*
 * Holds the account-centre fields of a response as public fields, mostly strings with three ints,
 * on top of the status fields and parsing helpers inherited from BaseNdData. It carries no logic
 * of its own.
 */
package com.lorvotor.trial.netprotocol;

public class AccountCenterData extends BaseNdData {
    private static final long serialVersionUID = 1L;
    public String UID;
    public String UserName;
    public String UImg;
    public String AdvanceAmount;
    public String CumulativeIncome;
    public String CumulativeTotal;
    public String Saved;
    public String PromotionIncome;
    public String TrialCumulativeIncome;
    public String WithdrawableBalance;
    public int PromotionRole;
    public String WeiXinUnionId;
    public int AdvanceAmountNum;
    public int SavedNum;
    public String DiscipleNum;
    public String MobilePhone; 
    public String NickName;
    public String ThisForecastTip;
    public String InvitationCode;
    public String masterInvitCode;
    public String PromotionWithoutSettlement;
}
