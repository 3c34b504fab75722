/*
 * Reads and writes the system screen brightness and its auto/manual mode through Settings.System,
 * and sets one window's brightness by turning a 0–255 value into the 0–1 fraction that the window
 * attribute takes. convertBrightness first clamps the input and scales it. It then raises the
 * result to a floor: DeviceBrightness's per-device floor (optionally followed by that device's
 * curve), or MIN_BRIGHTNESS otherwise. Every method catches and logs its own exceptions, so
 * getSystemBrightness returns 0 when the read fails.
 */
package com.solmevo.trial.util;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

import com.lorvotor.trial.ApplicationInit;

public class BrightnessUtils {
	/**
	 * Lowest window fraction used when the device has no curve profile, i.e. 4% of full
	 * brightness.
	 */
	public static final float MIN_BRIGHTNESS = 0.04f;
	/**
	 * Both the clamp ceiling and the divisor. As a float it makes brightness / MAX_BRIGHTNESS a
	 * fractional division rather than an integer one.
	 */
	public static final float MAX_BRIGHTNESS = 255;
	public static final String MODE_KEY = "screen_brightness_mode";
	public static final int MODE_MANUAL = 0; // Manual
	public static final int MODE_AUTO = 1; // Auto

	public static int getSystemBrightness() {
		int brightness = 0;
		try {
			brightness = Settings.System.getInt(ApplicationInit.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			Logger.error(e);
		}

		return brightness;
	}

	/**
	 * Example traces: 128 gives 128/255 ≈ 0.502, which is kept. 5 gives 0.0196, which is raised to
	 * 0.04 on a device without a curve profile. 300 is clamped to 255, which gives 1.0.
	 */
	public static float convertBrightness(int brightness, boolean isCurve) {
		float result = MIN_BRIGHTNESS;
		// -1 is returned before clamping because otherwise it would become 0 and then the floor. A
		// negative screenBrightness tells the window to follow the system setting.
		if(brightness == -1){
			return -1;
		}

		// 转换之前,需要对设置的值进行简单的范围过滤.
		if(brightness>MAX_BRIGHTNESS){
			brightness = (int) MAX_BRIGHTNESS;
		}else if(brightness<0){
			brightness=0;
		}

		float value = brightness / MAX_BRIGHTNESS;

		// Curve devices get their own floor in place of MIN_BRIGHTNESS. The curve runs after
		// flooring, so it sees the floored value.
		if (DeviceBrightness.getInstance().isCurveSupported()) {
			result = (value < DeviceBrightness.getInstance().getMinBrightness()
					? DeviceBrightness.getInstance().getMinBrightness() : value);
			if (isCurve) {
				result = DeviceBrightness.getInstance().applyCurve(result);
			}
		} else {
			// 不低于最小亮度
			result = (value < MIN_BRIGHTNESS ? MIN_BRIGHTNESS : value);
		}

		return result;
	}

	/**
	 * Changes only this activity's window, not the system setting, using the linear mapping with
	 * no curve.
	 */
	public static void setWindowBrightness(Activity activity, int brightness) {
		if (activity == null) return;

		try {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			// The attributes must be written back through setAttributes for the new value to take
			// effect.
			lp.screenBrightness = convertBrightness(brightness, false);
			activity.getWindow().setAttributes(lp);
		} catch(Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Same as setWindowBrightness except that the device curve is applied after flooring.
	 */
	public static void setWindowBrightnessAdjusted(Activity activity, int brightness) {
		if (activity == null) return;

		try {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.screenBrightness = convertBrightness(brightness, true);
			activity.getWindow().setAttributes(lp);
		} catch(Exception e) {
			Logger.error(e);
		}
	}

	public static void setBrightnessMode(boolean auto) {
		try {
			Settings.System.putInt(ApplicationInit.context.getContentResolver(), MODE_KEY,(auto ? MODE_AUTO : MODE_MANUAL));
			// notifyChange tells observers registered on this settings URI that the mode changed.
			// A refused write is caught and logged before this line is reached.
			ApplicationInit.context.getContentResolver().notifyChange(Settings.System.getUriFor(MODE_KEY), null);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Writes the raw value with no clamping, unlike the window path. A null activity throws inside
	 * the try and is only logged.
	 */
	public static void setSystemBrightness(Activity activity, int brightness) {
		try{
			Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
			activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

}
