/*
 * Singleton that describes how this device model's screen brightness behaves, chosen once by
 * matching Build.MODEL against a fixed list of profiles. The constructor sets flags from the first
 * match: curveSupported with a minimum fraction, curveAdjusted, or linearDevice with a level.
 * BrightnessUtils reads getMinBrightness, isCurveSupported and applyCurve from it. Matching
 * accepts an exact model or a device model that starts with a listed one.
 */
package com.solmevo.trial.util;

import android.os.Build;

public class DeviceBrightness {

	/**
	 * Known models: the first group sets only a floor, the linear entry sets a level with a zero
	 * floor, and the last group is marked for curve correction.
	 */
	private static class DeviceProfiles {
		/*
		 * Devices with their own minimum brightness.
		 */
		public static final Profile MI_1S = new Profile("MI 1S", 0.01f);
		public static final Profile ZTE_U_V880 = new Profile("ZTE-U V880", 0.0588235294f);
		public static final Profile MEIZU_M9 = new Profile("meizu_m9", 0.04f);


		/*
		 * Linear behaviour
		 */
		public static final Profile M032 = new Profile("M032", 0f, 155);

		/*
		 * Curve correction required
		 */
		public static final Profile HUAWEI_U9510E = new Profile("HUAWEI U9510E", 0.1f);
	}

	/**
	 * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
	 * initialisation happens only once, even across threads.
	 */
	private static class InstanceHolder {
		public final static DeviceBrightness INSTANCE = new DeviceBrightness();
	}

	public static DeviceBrightness getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private static class Profile {

		public String model;
		public float minBrightness;
		public int level;

		public Profile() {
			super();
		}

		public Profile(String model, float minBrightness) {
			super();
			this.model = model;
			this.minBrightness = minBrightness;
		}

		public Profile(String model, float minBrightness, int level) {
			super();
			this.model = model;
			this.minBrightness = minBrightness;
			this.level = level;
		}

		/**
		 * Called with the device profile as this and a listed profile as the argument, so the
		 * prefix test asks whether the device model starts with the listed one. For example,
		 * "M032A" matches "M032", but not the other way round.
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = super.equals(o);
			if (!result && o != null && o instanceof Profile) {
				Profile other = (Profile) o;
				result = ((this.model.equals(other.model)) || this.model.startsWith(other.model));
			}
			return result;
		}

	}

	private Profile profile;
	private boolean curveSupported;
	private boolean linearDevice;

	private boolean curveAdjusted;

	/**
	 * An unlisted model keeps floor 0 and all flags false, so BrightnessUtils falls back to
	 * MIN_BRIGHTNESS and never applies a curve.
	 */
	private DeviceBrightness() {
		profile = new Profile();
		profile.model = Build.MODEL;
		profile.minBrightness = 0;
		curveSupported = false;
		curveAdjusted = false;
		linearDevice = false;

		/*
		 * Get brightness range
		 */
		if (profile.equals(DeviceProfiles.ZTE_U_V880)) {
			curveSupported = true;
			curveAdjusted = true;
			profile.minBrightness = DeviceProfiles.ZTE_U_V880.minBrightness;
		} else if (profile.equals(DeviceProfiles.MI_1S)) {
			curveSupported = true;
			profile.minBrightness = DeviceProfiles.MI_1S.minBrightness;
		} else if (profile.equals(DeviceProfiles.MEIZU_M9)) {
			curveSupported = true;
			profile.minBrightness = DeviceProfiles.MEIZU_M9.minBrightness;
		} else if (profile.equals(DeviceProfiles.M032)) {
			linearDevice = true;
			profile.level = DeviceProfiles.M032.level;
		} else if (profile.equals(DeviceProfiles.HUAWEI_U9510E)) {
			curveSupported = true;
			curveAdjusted = true;
			profile.minBrightness = DeviceProfiles.HUAWEI_U9510E.minBrightness;
		}
	}

	public Profile getProfile() {
		return this.profile;
	}

	public boolean isCurveSupported() {
		return curveSupported;
	}

	public boolean isCurveAdjusted() {
		return curveAdjusted;
	}

	public boolean isLinearDevice() {
		return linearDevice;
	}

	/**
	 * Returns 0 unless curveSupported is set, so a floor stored for any other profile is never
	 * exposed.
	 */
	public float getMinBrightness() {
		return curveSupported ? profile.minBrightness : 0f;
	}

	/**
	 * The level is exposed only for the linear profile; all others report 0.
	 */
	public int getLevel() {
		return linearDevice ? profile.level : 0;
	}

	/**
	 * Only the profile with the 0.04 floor is remapped, from 0..1 onto 0.47..1.0. For example, 0.5
	 * becomes 0.735. The curveAdjusted flag does not affect this method.
	 */
	public float applyCurve(float brightness) {
		if (profile.equals(DeviceProfiles.MEIZU_M9)) {
			brightness = brightness * 0.53f + 0.47f;
		}
		return brightness;
	}

	/**
	 * Inverse mapping for 0–255 ints, truncated toward zero. For example, 200 → (0.7843 − 0.47) /
	 * 0.53 × 255 ≈ 151.2, which becomes 151. Inputs below about 120 go negative and are clamped to
	 * 0.
	 */
	public int applyCurve(int brightness) {
		if (profile.equals(DeviceProfiles.MEIZU_M9)) {
			brightness = (int)((brightness / 255.0f - 0.47) / 0.53f * 255.0);
			if (brightness < 0) {
				brightness = 0;
			}
		}
		return brightness;
	}

}
