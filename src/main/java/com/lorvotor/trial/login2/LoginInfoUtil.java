/*
 * Static helpers that save or load a UserSession through a new SessionDatabase on each call;
 * saving a null session does nothing.
 */
package com.lorvotor.trial.login2;

import android.content.Context;

public class LoginInfoUtil {
	
	/**保存登录信息*/
	public static void saveLoginInfo(UserSession session,Context cotext){
		if(session!=null){
			SessionDatabase database=new SessionDatabase();
			database.saveSession(session, cotext);
		}
	}
	
	public static UserSession loadLoginInfo(Context context){
		SessionDatabase database=new SessionDatabase();
		return  database.loadSession(context);
	}

}
