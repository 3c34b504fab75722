/*
 * Extends the goods detail fields with an int TrialID and evaluation, order number and
 * submitted-amount strings.
 */
package com.lorvotor.trial.netprotocol;

public class TrialDetailData extends GoodsDetailData {
	private static final long serialVersionUID = 1L;
	
	public int TrialID;
    public String EvaluationContent;
    public String EvaluationImg;
    public String OrderNumber;
    public String AmountSubmitted;
    public String EvaluationTime;
}
