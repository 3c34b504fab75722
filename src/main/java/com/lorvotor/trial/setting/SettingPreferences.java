/*
 * Keeps a lazily created singleton tied to the SharedPreferences file named by PREFERENCES_NAME,
 * opened through ApplicationInit.context. getInstance creates the instance on its first call with
 * no synchronization. commitSettings opens a new editor on that file and commits it with no edits
 * made.
 */
package com.lorvotor.trial.setting;

import android.content.Context;
import android.content.SharedPreferences.Editor;

import com.lorvotor.trial.ApplicationInit;

/** 偏好设置管理器 */
public class SettingPreferences {
	// 设置偏好设置的文件名称
	private static final String PREFERENCES_NAME = "setting";

	// 单例
	public static SettingPreferences instance;

	/** 获取实例 */
	public static SettingPreferences getInstance() {
		if (instance != null) {
			return instance;
		}

		instance = new SettingPreferences();

		final Context cxt = ApplicationInit.context;
		cxt.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		return instance;
	}

	/** 提交设置 */
	public void commitSettings() {
		Editor edit = getEditor(PREFERENCES_NAME);
		edit.commit();
	}

	private static Editor getEditor(String prefsName) {
		return ApplicationInit.context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE).edit();
	}

}
