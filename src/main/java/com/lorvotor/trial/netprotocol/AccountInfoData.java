/*
 * Carries a user's account profile as plain public fields on BaseNdData, with sex and the TaoBao,
 * JD and certification statuses kept as ints and the rest as strings.
 */
package com.lorvotor.trial.netprotocol;

public class AccountInfoData extends BaseNdData {
	private static final long serialVersionUID = 1L;
	public String UserName;
	public String MUserName;
	public String TrueName;
	public String AlipayAccount;
	public String MobilePhone;
	public String WeiXin;
	public String QQ;
	public int USex;
	public String UID;
	public String Explain;
	public String TaoBaoID;
	public int TaoBaoStatus;
	public String JDID;
	public String JDoldSn;
	public String JDExplain;
	public int JDStatus;
	public String oldSn;
	public int certificationStatus;
}
