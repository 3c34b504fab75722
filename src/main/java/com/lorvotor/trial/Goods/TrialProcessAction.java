package com.lorvotor.trial.Goods;

/**
 * trialprocessaction values of the 2011 call (see GoodsType): a call carries out the step whose
 * TrialProcessID it bears.
 */
public class TrialProcessAction {

    /** Submit or change the order number of a won trial. */
    public static final int ACTION_ORDER_NUM = GoodsType.PROCESS_ORDER_NUM;
}
