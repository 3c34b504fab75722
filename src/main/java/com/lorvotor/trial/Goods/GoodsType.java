/*
 * Shared int codes, all compile-time constants. Classes that use them get the values copied in at
 * build time, so they must be rebuilt when a value changes. The step codes rise as a trial
 * advances, and APPLIED_PROCESS_ID 0 lies below every one of them. The result-page codes reuse the
 * numbers 1 to 3, so the field a value is read from, not the value itself, decides which set it
 * belongs to.
 */
package com.lorvotor.trial.Goods;

/**
 * Numbers the server and the trial screens share.
 * <p>
 * TrialProcessID: the step a user's trial is at, in process order (trial cards of the trial tab,
 * GoodsDetailData, the appeal screens). A goods the user has not applied for has
 * APPLIED_PROCESS_ID; every step of a trial lies above it. PROCESS_PURCHASE, PROCESS_PURCHASE_CONFIRM,
 * PROCESS_APPRAISE and PROCESS_REVIEW name the same steps by what the user does there (buying,
 * waiting for the order to be confirmed, writing the evaluation, the evaluation under review).
 * <p>
 * trialprocessaction of the 2011 call: what the call carries out (APPLY_PROCESS_ACTION,
 * TrialProcessAction.ACTION_ORDER_NUM, PROCESS_APPRAISE).
 * <p>
 * TrialProcessAction of a PROCESS_RESULT form: which buttons the result page shows (RESULT_*).
 */
public class GoodsType {

    /** TrialProcessID of a goods the user has not applied for. */
    public static final int APPLIED_PROCESS_ID = 0;

    /** Applied and waiting for the draw, or closed (not won, given up): no buttons. */
    public static final int PROCESS_NO_ACTION = 1;
    /** Won: buy the goods and fill in the order number (give up, appeal). */
    public static final int PROCESS_ORDER_NUM = 2;
    /** Order number sent, waiting for the merchant's confirmation: it may be changed (give up, appeal). */
    public static final int PROCESS_EDIT_ORDER_NUM = 3;
    /** Order confirmed, the evaluation is not open yet: no buttons. */
    public static final int PROCESS_AWAIT_REPORT = 4;
    /** Write the evaluation report. */
    public static final int PROCESS_SUBMIT_REPORT = 5;
    /** Evaluation sent and under review: it may be changed (appeal, view). */
    public static final int PROCESS_EDIT_REPORT = 6;
    /** Evaluation accepted: view it. */
    public static final int PROCESS_REPORT_SUBMITTED = 7;
    /** The card keeps the buttons of its layout. */
    public static final int PROCESS_KEEP_BUTTONS = 8;
    /** The card shows Countdown as a date instead of counting down to it. */
    public static final int PROCESS_SHOW_DATE = 9;

    /**
     * These aliases are defined from the step codes, so they follow any change to them;
     * PROCESS_PURCHASE is 2 and PROCESS_PURCHASE_CONFIRM is 3.
     */
    public static final int PROCESS_PURCHASE = PROCESS_ORDER_NUM;
    public static final int PROCESS_PURCHASE_CONFIRM = PROCESS_EDIT_ORDER_NUM;
    /**
     * PROCESS_APPRAISE is 5 and PROCESS_REVIEW is 6, the same steps as PROCESS_SUBMIT_REPORT and
     * PROCESS_EDIT_REPORT.
     */
    public static final int PROCESS_APPRAISE = PROCESS_SUBMIT_REPORT;
    public static final int PROCESS_REVIEW = PROCESS_EDIT_REPORT;

    /** trialprocessaction of an application: the trial it makes starts at PROCESS_NO_ACTION. */
    public static final int APPLY_PROCESS_ACTION = PROCESS_NO_ACTION;

    /** Result page: share the goods picture and return. */
    public static final int RESULT_SHARE = 1;
    /** Result page: return only. */
    public static final int RESULT_RETURN = 2;
    /** Result page: close, return only. */
    public static final int RESULT_CLOSE = 3;
}
