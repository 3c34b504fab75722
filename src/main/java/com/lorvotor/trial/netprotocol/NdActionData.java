/*
 * StyleFormData response adding status, description and two int states, tagged SuperTable version
 * 6.
 */
package com.lorvotor.trial.netprotocol;

@SuperTable(version = 6)
public class NdActionData extends StyleFormData {
    private static final long serialVersionUID = 1L;
    
    public String Status;
    public String Description;
    public int FollowState;
    public int FormNewStatus;
}
