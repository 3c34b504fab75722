/*
 * Carries the fields returned for a login, such as user identity, Token and SessionID, with
 * isLogined judging the result from Status alone.
 */
package com.lorvotor.trial.netprotocol;

public class LoginData extends BaseNdData {
	private static final long serialVersionUID = 1L;
	public int Status;
	public String NewDescription;
	public int USex;
	public String UserName;
    public String USign;
    public String UID;
    public String Token;
    public String SessionID;
    public String UImg;
    public String AlipayAccount;
    public String TrueName;
    public String NickName;
    public int PromotionRole;
    public String InvitationCode;
    public String MailAddress;
    public int NewStatus;
    public String oldSn;
    public String masterInvitCode;
    public int certificationStatus;
    
    /**
     * Any positive Status counts as logged in; 0, including an unset field, or a negative value
     * does not.
     */
    public boolean isLogined() {
        return Status > 0;
    }
}
