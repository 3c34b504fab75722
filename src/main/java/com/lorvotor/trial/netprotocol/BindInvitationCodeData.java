/*
 * Plain response holder with an int Status, a Description and a Bonus string.
 */
package com.lorvotor.trial.netprotocol;

public class BindInvitationCodeData extends BaseNdData {
    public int Status;
    public String Description;
    public String Bonus;
}
