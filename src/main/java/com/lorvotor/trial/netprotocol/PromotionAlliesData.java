/*
 * Holds promotion settings: int PromotionRole and IsUpdate, plus alert, method, wx and service
 * charge strings.
 */
package com.lorvotor.trial.netprotocol;

public class PromotionAlliesData extends BaseNdData {
    private static final long serialVersionUID = 1L;
    
    public int PromotionRole;
    public String CurrentSituation;
    public int IsUpdate;
    public String Method1Remark;
    public String Method1;
    public String AgentApprenticeAlert;
    public String AgentDiscipleAlert;
    public String AlliesApprenticeAlert;
    public String AlliesDiscipleAlert;
    public String wx;
    public String ServiceCharge;
   
}
