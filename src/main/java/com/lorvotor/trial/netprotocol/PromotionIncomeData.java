/*
 * Holds promotion income figures as strings, each with a matching Tip string, plus int order and
 * payment counts for today and yesterday. Money values stay strings, so any arithmetic needs a
 * conversion such as BaseNdData.parseFloat. It carries no logic.
 */
package com.lorvotor.trial.netprotocol;

public class PromotionIncomeData extends BaseNdData {
    private static final long serialVersionUID = 1L;
    
    public String Income;
	public int DiscipleNum;
	public String IncomeTip;
    public String PreSettlement;
    public String PreSettlementTip;
    public String LastForecast;
    public String LastForecastTip;
    public String ThisForecast;
    public String ThisForecastTip;
    public int DayOrderNum;
    public int YesterdayOrderNum;
    public String DayOrderNumTip;
    public String YesterdayOrderNumTip;
    public int DayPaymentNum;
    public int YesterdayPaymentNum;
    public String DayPaymentNumTip;
    public String YesterdayPaymentNumTip;
    public String DayEstimateCommission;
    public String YesterdayEstimateCommission;
    public String DayEstimateCommissionTip;
    public String YesterdayEstimateCommissionTip;

    /**
     * The Allies group repeats the income, pre-settlement and forecast fields above, with
     * ApprenticeNum in the place DiscipleNum holds there.
     */
    public int ApprenticeNum;
	public String AlliesIncome;
	public String AlliesIncomeTip;
    public String AlliesPreSettlement;
    public String AlliesPreSettlementTip;
    public String AlliesLastForecast;
    public String AlliesLastForecastTip;
    public String AlliesThisForecast;
    public String AlliesThisForecastTip;
}
