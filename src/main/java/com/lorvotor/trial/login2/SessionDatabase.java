/*
 * Keeps known login sessions in a private SQLite table, one row per user id, and mirrors the
 * database file to a backup path on external storage. Every open first restores the file from the
 * backup if the database is missing, then creates the table and upgrades its columns. Every save
 * writes a row, closes the database and refreshes the backup. loadSession returns the most
 * recently saved row, reading columns by position.
 */
package com.lorvotor.trial.login2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmevo.trial.util.FileUtil;
import com.solmevo.trial.util.Logger;
import com.lorvotor.trial.util.cache.StoragePaths;

import java.io.File;

/**
 * 
 * 描述：session数据库（可以查询一些以前登陆用户的信息）
 * 
 */
public class SessionDatabase {
	private final String databaseName = "userSessionInfoDB";
	private final String tableName = "userSessionInfo";

	public SessionDatabase() {

	}

	/**
	 * Returns null, or a partly upgraded database, if any step throws; the error is only logged.
	 */
	private SQLiteDatabase openDatabase(Context context) {
		restoreDatabase(context);
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (userId VARCHAR, userName VARCHAR, nickName VARCHAR, uImg VARCHAR, token VARCHAR, sessionId VARCHAR, status int, loginType int, lastupdatetime long, alipayaccount VARCHAR, truename VARCHAR);");
            // Upgrades one version at a time, each check seeing the version the previous step set,
            // so a new database runs through 0 to 1 to 2 to 3. New columns are appended at the
            // end, which is the order the indexes in loadSession assume.
            if (db.getVersion() == 0) {
                db.execSQL("alter table "+tableName+" add masterinvitcode VARCHAR");
                db.execSQL("alter table "+tableName+" add invitationcode VARCHAR");
                db.setVersion(1);
            }
			if (db.getVersion() == 1) {
				db.execSQL("alter table "+tableName+" add promotionrole int");
				db.setVersion(2);
			}
			if (db.getVersion() == 2) {
				db.execSQL("alter table "+tableName+" add certificationStatus int");
				db.execSQL("alter table "+tableName+" add oldSn VARCHAR");
				db.setVersion(3);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return db;
	}

	public void saveSession(UserSession session, Context context) {
		SQLiteDatabase db = openDatabase(context);
		// String.valueOf stores a null user id as the text "null", so all such sessions share one
		// row.
		Cursor result = db.rawQuery("SELECT userId FROM " + tableName + " WHERE userId=?;", new String[] { String.valueOf(session.getUserId()) });
		// A new user id is inserted; otherwise every column is updated. Both paths stamp
		// lastupdatetime with the current time, which decides the row loadSession returns.
		if (result.getCount() == 0) {
			db.execSQL("INSERT INTO " + tableName + " (userId,userName,nickName,uImg,token,sessionId,status,loginType,lastupdatetime,alipayaccount,truename,masterinvitcode,invitationcode,promotionrole,certificationStatus,oldSn) VALUES " + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
					new Object[] { String.valueOf(session.getUserId()), session.getUserName(), session.getNickName(),
					session.getAvatarUrl(), session.getToken(), session.getSessionId(), (session.isStatus() ? 1 : 0), session.getLoginType(), System.currentTimeMillis(), session.getAlipayAccount(), session.getTrueName(), session.getMasterInvitCode(), session.getInvitationCode(), session.getPromotionRole(), session.getCertificationStatus(), session.getOldSn() });
		} else {
			db.execSQL("UPDATE " + tableName + " SET userName=?,nickName=?,uImg=?,token=?,sessionId=?,status=?,loginType=?,lastupdatetime=?,alipayaccount=?,truename=?,masterinvitcode=?,invitationcode=?,promotionrole=?,certificationStatus=?,oldSn=? WHERE userId=?;",
					new Object[] { session.getUserName(), session.getNickName(), session.getAvatarUrl(), session.getToken(), session.getSessionId(), (session.isStatus() ? 1 : 0), session.getLoginType(), System.currentTimeMillis(), session.getAlipayAccount(), session.getTrueName(), session.getMasterInvitCode(), session.getInvitationCode(), session.getPromotionRole(), session.getCertificationStatus(), session.getOldSn(), String.valueOf(session.getUserId()) });
		}
		result.close();
		db.close();
		// The backup is taken after close, so it copies a closed database file.
		backupDatabase(context);
	}

	public UserSession loadSession(Context context) {
		SQLiteDatabase db = null;
		Cursor result = null;
		UserSession session = null;
		try {
			db = openDatabase(context);
			result = db.rawQuery("SELECT * FROM " + tableName + " order by lastupdatetime desc", null);
			// Only the first row, the latest saved, is read. An empty table leaves the result
			// null.
			if (result.moveToNext()) {
				session = new UserSession();
				session.setUserId(result.getString(0));
				session.setUserName(result.getString(1));
				session.setNickName(result.getString(2));
				session.setAvatarUrl(result.getString(3));
				session.setToken(result.getString(4));
				session.setSessionId(result.getString(5));
				session.setStatus(result.getInt(6) == 1 ? true : false);
				session.setLoginType(result.getInt(7));
				// Index 8, lastupdatetime, is skipped because it only serves the ordering.
				session.setAlipayAccount(result.getString(9));
				session.setTrueName(result.getString(10));
				session.setMasterInvitCode(result.getString(11));
				session.setInvitationCode(result.getString(12));
				session.setPromotionRole(result.getInt(13));
				session.setCertificationStatus(result.getInt(14));
				session.setOldSn(result.getString(15));
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (result != null && !result.isClosed()) {
				try {
					result.close();
				} catch (Exception e) {
					Logger.verbose(e);
				}
			}
			if (db != null && db.isOpen()) {
				try {
					db.close();
				} catch (Exception e) {
					Logger.verbose(e);
				}
			}
		}
		return session;
	}

	private String getRawBackupPath() {
		return "/download/backup/" + databaseName + ".db";
	}

	public String getBackupPath() {
		String path = StoragePaths.resolvePath(getRawBackupPath(), 20971520L);
		return path;
	}

	public void backupDatabase(Context context) {
		File dbFile = context.getDatabasePath(databaseName);
		if (dbFile.exists() && dbFile.isFile()) {
			String backupPath = getBackupPath();
			File backupFile = new File(backupPath);
			// Any old backup is deleted and the parent directories are created before copying.
			if (backupFile.exists() && backupFile.isFile()) {
				backupFile.delete();
			}
			if (backupFile.getParentFile() != null)
				backupFile.getParentFile().mkdirs();
			FileUtil.copy(dbFile.getAbsolutePath(), backupFile.getAbsolutePath());
		}

	}

	public void restoreDatabase(Context context) {
		File dbFile = context.getDatabasePath(databaseName);
		// Restores only when the database file is missing, so an existing database is never
		// overwritten by the backup.
		if (!dbFile.exists() || !dbFile.isFile()) {
			String backupPath = getBackupPath();
			File backupFile = new File(backupPath);
			if (backupFile.exists() && backupFile.isFile()) {
				FileUtil.copy(backupFile.getAbsolutePath(), dbFile.getAbsolutePath());
			}
		}
	}

}
