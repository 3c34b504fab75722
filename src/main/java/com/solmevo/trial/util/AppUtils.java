/*
 * Static helpers for the app's screens: unit conversion, soft-keyboard control, system-bar tweaks,
 * link routing, APK installation, image download and display, and text formatting. Most helpers
 * read the static ApplicationInit.context instead of taking a Context, so that field must be set
 * before they are called. Several helpers create a Handler on the calling thread and do network
 * work on a background Thread, then post the result back to that Handler. Framework internals that
 * the public API does not expose are reached by reflection, and failures there are logged or
 * swallowed. formatTime is the only code that keeps shared mutable state, a static builder and
 * formatter.
 */
package com.solmevo.trial.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.download.DownloadFactory;
import com.lorvotor.trial.download.DownloadManager;
import com.lorvotor.trial.image.selector.ImagePreviewActivity;
import com.lorvotor.trial.image.selector.LocalMedia;
import com.lorvotor.trial.ndaction.NdActionRunner;
import com.lorvotor.trial.ndaction.SearchXAction;
import com.lorvotor.trial.netprotocol.PictureItem;
import com.lorvotor.trial.search.SearchHistoryManager;
import com.lorvotor.trial.style.StyleActivity;
import com.lorvotor.trial.util.cache.StoragePaths;
import com.lorvotor.trial.webview.ShowInfoBrowserActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Stateless apart from the three static fields below; every method is static and the class is
 * never instantiated in this code.
 */
public class AppUtils {

	/**
	 * Fallback directory that loadNativeLibrary uses when the normal library search fails; the
	 * trailing slash lets it be joined directly with "lib" + name + ".so".
	 */
	private static String systemLibDir = "/system/lib/";
	/**
	 * Shared by every formatTime call: the builder is cleared at the start of each call and the
	 * formatter writes into it, so each returned String is a snapshot taken before the next call.
	 */
	private static StringBuilder timeBuilder = new StringBuilder();
	private static Formatter timeFormatter = new Formatter(timeBuilder,
			Locale.getDefault());
	
	/**
	 * Returns {width, height} in pixels from the application context's display metrics, so the
	 * values follow the current orientation.
	 */
	public static int[] getScreenSize(){
		int rst[] = new int[2];

		DisplayMetrics dm = ApplicationInit.context.getResources().getDisplayMetrics();
		rst[0] = dm.widthPixels;
		rst[1] = dm.heightPixels; 
		return rst;
	}

	/**
	 * Adds 0.5 before truncating so the float result rounds to nearest; for example 10dp at
	 * density 2.625 gives 26.25, then 26.75, then 26.
	 */
	public static int dpToPx(float dp) {
		return (int) (dipToPxFloat(dp) + 0.5f);
	}

	public static float dipToPxFloat(float dp) {
		// Without a context the value is returned unchanged, as if density were 1.
		if (ApplicationInit.context != null) {
			return TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, dp, ApplicationInit.context
							.getResources().getDisplayMetrics());
		}
		else {
			return dp;
		}
	}
	
	public static float spToPxFloat(float sp) {
		// Same fallback as dipToPxFloat: with no context the sp value is returned unscaled.
		if (ApplicationInit.context != null) {
			return TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP, sp, ApplicationInit.context
							.getResources().getDisplayMetrics());
		}
		else {
			return sp;
		}
	}
	
	public static int dimenResToPx(int dimenResID) {
		// getDimension already returns pixels; the +0.5 rounds instead of truncating.
		return (int) (ApplicationInit.context.getResources().getDimension(
				dimenResID) + 0.5f);
	}

	/**
	 * Same rounding as dpToPx, but it uses the raw density and has no null-context fallback.
	 */
	public static int dpToPxByDensity(float dpValue) {
		final float scale = ApplicationInit.context.getResources()
				.getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int pxToDp(float pxValue) {
		final float scale = ApplicationInit.context.getResources()
				.getDisplayMetrics().density;
		// Inverse of dpToPxByDensity with the same rounding; for example 100px at density 2.625
		// gives 38.09, which becomes 38.
		return (int) (pxValue / scale + 0.5f);
	}

	public static float applyDimension(int unit, float value) {
		return TypedValue.applyDimension(unit, value,
				ApplicationInit.context.getResources().getDisplayMetrics());
	}

	/**
	 * Walks activity, window, then attributes, and returns 0 if any link is null, so callers
	 * cannot tell "no activity" from an unspecified mode.
	 */
	public static int getSoftInputMode(Activity activity) {
		if (activity != null) {
			Window window = activity.getWindow();
			if (window != null) {
				WindowManager.LayoutParams attrs = window.getAttributes();
				if (attrs != null) {
					return attrs.softInputMode;
				}
			}
		}

		return 0;
	}

	public static boolean isSoftInputAdjust(Activity activity, int type) {
		// 0xf0 masks the adjust bits (resize, pan, nothing) of softInputMode; type must be one of
		// the SOFT_INPUT_ADJUST_* values for equality to hold.
		return (AppUtils.getSoftInputMode(activity) & 0xf0) == type;
	}

	public static boolean isSoftInputState(Activity activity, int type) {
		// 0xf masks the state bits; type must be one of the SOFT_INPUT_STATE_* values.
		return (AppUtils.getSoftInputMode(activity) & 0xf) == type;
	}

	public static void setSoftInputMode2(Activity activity, int softInputMode) {
		if (activity != null) {
			activity.getWindow().setSoftInputMode(softInputMode);
		}
	}

	public static void hideKeyboardForActivity(Activity activity) {
		if (activity != null) {
			// getCurrentFocus can return null when nothing is focused; the catch absorbs that
			// along with any service failure.
			try {
				((InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(
								activity.getCurrentFocus()
										.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
			}
		}
	}

	public static void hideKeyboardDelayed(final View view, long delayMillis) {
		// A Handler created with no Looper argument binds to the calling thread's Looper, so this
		// must be called on a thread that has one, normally the main thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AppUtils.hideKeyboard(view);
			}
		};

		handler.sendEmptyMessageDelayed(0, delayMillis);
	}

	public static void hideKeyboard(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) ApplicationInit.context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 0 hides the keyboard unconditionally, unlike the HIDE_NOT_ALWAYS used by
			// hideKeyboardForActivity.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboardDelayed(final View view, long delayMillis) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AppUtils.showKeyboard(view);
			}
		};

		handler.sendEmptyMessageDelayed(0, delayMillis);
	}

	public static void showKeyboard(View view) {
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) ApplicationInit.context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Forcing the keyboard only happens when the input method reports it is accepting
			// text; otherwise the call does nothing.
			if (inputManager.isAcceptingText()) {
				inputManager.showSoftInput(view,
						InputMethodManager.SHOW_FORCED);
			}
		}
	}

	public static void showKeyboardThenFocus(Context context, final View view,
			boolean needRequestFocus) {
		if (context != null) {
			if (view != null) {
				InputMethodManager inputManager = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Both showSoftInput and toggleSoftInput are issued, so the keyboard opens even if
				// the view has not yet become the served view.
				inputManager.showSoftInput(view,
						InputMethodManager.SHOW_FORCED);
				inputManager.toggleSoftInput(
						InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);

				if (needRequestFocus) {
					// The focus request runs 250 ms later on a Handler bound to the calling
					// thread, after the keyboard calls above.
					new Handler() {

						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if (view != null) {
								view.requestFocus();
							}
						}

					}.sendEmptyMessageDelayed(0, 250);
				}
			}
		}
	}

	/**
	 * "keyguard" is the literal value of Context.KEYGUARD_SERVICE; this variant takes a caller
	 * context, while isKeyguardLockedNow uses the application context.
	 */
	public static final boolean isKeyguardLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context
				.getSystemService("keyguard");
		return km.inKeyguardRestrictedInputMode();
	}
	
	public static final boolean isKeyguardLockedNow(){
		Context context=ApplicationInit.context;
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	    return km.inKeyguardRestrictedInputMode();
	}
	
	/**
	 * The four state helpers below only forward to ViewActionRepeatController; their meaning is
	 * defined there.
	 */
	public final static void setStateValue(int ActionID, int Hisnum)
	{
		ViewActionRepeatController.recordAction(ActionID, Hisnum);
	}
	public static boolean isStateSet(int ActionID){
		return ViewActionRepeatController.isEnable(ActionID);
	}
	
	public final static boolean isStatePair(int ActionID, int time){
		return ViewActionRepeatController.isEnableWithInterval(ActionID,time);
	}
	
	public final static boolean isStateFlag(int ActionID){
		return ViewActionRepeatController.isEnableDefault(ActionID);
	}
	
	public static void hideNavigationBarIfNeeded(View thiz) {
		// The navigation bar is hidden only when hasSmartBarDevice reports true.
		if(hasSmartBarDevice())
			hideNavigationBar(thiz);
		
	}
	
	// Reads the navigation bar height from the framework's internal dimension resources.
	public static int getNavigationBarHeight(boolean isHorizontalScreen) {
		int height;
	    try {
	        // R$dimen is loaded by name and its field holds a resource id, which is turned into a
	        // pixel size; any missing class or field falls through to a height of 0.
	        Class<?> c = Class.forName("com.android.internal.R$dimen");
	        Object obj = c.newInstance();
	        Field field = c
	                .getField(isHorizontalScreen ? "navigation_bar_height_landscape"
	                        : "navigation_bar_height");
	        int x = Integer.parseInt(field.get(obj).toString());
	        height = ApplicationInit.context.getResources().getDimensionPixelSize(x);
	    } catch (Exception e1) {
	        Logger.error(e1);
	        height = 0;
	    }
	    Logger.error("navbar height: " + height);
	    return height;
	}
	
	public static boolean hasSmartBarDevice() {
		boolean hasSmartBar = false;
	    try {
	        // Build.hasSmartBar is looked up by reflection, so builds without that method throw
	        // here and fall back to the device-name check.
	        Class<?> c = Class.forName("android.os.Build");
	        Method m = c.getMethod("hasSmartBar");
	        hasSmartBar = (Boolean) m.invoke(null);
	    } catch (Exception e) {

	        // Only the "mx2" device name yields true; "mx", "m9" and every other name leave the
	        // default of false.
	        if (Build.DEVICE.equals("mx2")) {
	        	hasSmartBar = true;
	        } else if (Build.DEVICE.equals("mx")
	                || Build.DEVICE.equals("m9")) {
	        	hasSmartBar = false;
	        }
	    }
	    return hasSmartBar;
	}
	public static void hideNavigationBar(View thiz){
		 Method method;
		try {
			// The method and the flag constant are both resolved by reflection; if either is
			// absent, the exception is logged at debug level and the view is left as it was.
			method = View.class.getMethod("setSystemUiVisibility", int.class);
			int flag = 0;
	        Field field = View.class.getField("SYSTEM_UI_FLAG_HIDE_NAVIGATION");
	        flag = field.getInt(null);

	        method.invoke(thiz, flag);
		} catch (Exception e) {
			Logger.debug(e);
		} 
	}
	
	public static void showSystemUi(View thiz){
		try { 
	         Method method = View.class.getMethod("setSystemUiVisibility", int.class);
	         int flag = 0;
	         // Same reflective pattern as hideNavigationBar, applying SYSTEM_UI_FLAG_VISIBLE to
	         // restore the system bars.
	         Field field = View.class.getField("SYSTEM_UI_FLAG_VISIBLE");
	         flag = field.getInt(null);
	         method.invoke(thiz, flag);
	    } catch (Exception e) {  
	    	Logger.debug(e);
	    }  
	}
	public static String removeIllegalFileChars(String string) throws PatternSyntaxException {
		// Removes the characters : * ? < > | and then trims; for example "a:b*?.txt " becomes
		// "ab.txt". A null argument throws NullPointerException from matcher.
		Pattern pattern = Pattern.compile("[:*?<>|]");
		Matcher matcher = pattern.matcher(string);

        String result = matcher.replaceAll("");
        return result.trim();

	}
	
	public static void installApk(Context context, String downfileurl)
    {
		if(context!=null){
			String path = new File(downfileurl).getPath();
			// Every directory on the path is made searchable and the file world-readable first, so
			// the installer process can reach a file in private storage.
			grantPathPermissions(path);

			try {
				new File(downfileurl).setReadable(true, false);
			} catch (Exception e) {
				Logger.error(e);
			}

			Intent intent = new Intent();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				Uri contentUri = getFileUri(context, new File(path));
				intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse("file://" + downfileurl),"application/vnd.android.package-archive");
			}
			// FLAG_ACTIVITY_NEW_TASK is set on both branches, so a non-Activity context can also
			// start the installer.
			context.startActivity(intent);
		}
    }

	// Grants search access to every directory level along the given path.
	private static void grantPathPermissions(String downfileurl) {
		// For example "/data/d/app.apk" is split and rebuilt as "/data", "/data/d" and
		// "/data/d/app.apk", each set executable for all users; empty segments from leading or
		// doubled slashes are skipped.
		if (!TextUtils.isEmpty(downfileurl)) {
			String temp = "";
			String[] parts = downfileurl.split("/");
			for (String each : parts) {

				if (!TextUtils.isEmpty(each)) {
					temp += "/" + each;
					try {
						new File(temp).setExecutable(true, false);
					} catch (Exception e) {
						Logger.error(e);
					}
				}
			}
		}
	}
	
	public static final boolean isOnMainLooper() {
		// Compares loopers, while isMainThread compares threads; both are true only on the UI
		// thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	public static String md5(String string) {
	     byte[] hash;

	     try {
	          MessageDigest md;
	          md = MessageDigest.getInstance("MD5");
	          // getBytes uses the platform default charset, so non-ASCII input hashes by that
	          // encoding.
	          md.update(string.getBytes());
	          hash = md.digest();
	     } catch (NoSuchAlgorithmException e) {
	          // Returns null only if MD5 is unavailable; a null input string throws
	          // NullPointerException instead.
	          return null;

	     }

	     return bytesToHex(hash);
	}

	private static String bytesToHex(byte[] bytes) {
	     String hexString = "";
	     for (int i = 0; i < bytes.length; i++) {
	          // The 0xFF mask turns a negative byte into 0 to 255, and a single hex digit is
	          // padded with '0', so the 16-byte digest always becomes 32 lowercase characters; for
	          // example byte 0x0A becomes "0a".
	          String hex = Integer.toHexString(0xFF & bytes[i]);
	          if (hex.length() == 1) {
	               hexString += '0';
	          }
	          hexString += hex;
	     }
	     return hexString;
	}
	
	public static void loadCroppedBitmapIntoView(final String urlString, final ImageView imageView, final int width, final int height) {
		if(TextUtils.isEmpty(urlString))
			return;
		
		// The Handler binds to the caller's Looper, so this must be called from the UI thread for
		// setImageBitmap to run there.
		final android.os.Handler handle = new android.os.Handler() {
			@Override
			public void handleMessage(final Message msg) {
				
				final Bitmap bmp = (Bitmap) msg.obj;
				imageView.setImageBitmap(bmp);
			}
		};
		new Thread() {
			@Override
			public void run() {
				final Bitmap temp = downloadCroppedBitmap(urlString, width, height);
				// A failed download posts nothing, so the ImageView keeps whatever it showed
				// before.
				if (temp != null) {
					final Message msg = handle.obtainMessage(1, temp);
					handle.sendMessage(msg);
				}
			}
		}.start();
	}
	
	public static Bitmap downloadCroppedBitmap(final String urlString, final int width, final int height) {
		if(TextUtils.isEmpty(urlString))
			return null;

		try {
			final InputStream in = openHttpStream(urlString);
			if (in == null)
				return null;
			
			// The whole response is buffered in memory in 1024-byte chunks before decoding,
			// because decodeByteArray needs the complete byte array.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int len = 0;

			while (-1 != (len = in.read(data))) {
				bos.write(data, 0, len);
				bos.flush();
			}
			in.close();

			byte[] bytes = bos.toByteArray();
			android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

			opts.inJustDecodeBounds = false;
			// ARGB_4444 uses two bytes per pixel, half of ARGB_8888, at the cost of colour depth.
			opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
			
			Bitmap bitmap = null;
			try {
				
				bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
				// Scaling and cropping happen only when both target sizes are positive; otherwise
				// the bitmap is returned at its decoded size. The scaled bitmap is then passed to
				// BitmapUtils.cropToCircle with the same width and height.
				if (bitmap != null && width > 0 && height > 0) {
					
					bitmap=Bitmap.createScaledBitmap(bitmap, width, height, true);
					bitmap = BitmapUtils.cropToCircle(bitmap, width, height);
				}
				
				return bitmap;
			} catch (Exception e) {
				Logger.error(e);
				// If scaling or cropping throws, whatever bitmap was produced so far is returned
				// instead of null.
				return bitmap;
			}
			
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}
	
	public static void loadScaledBitmapIntoView(final String urlString, final ImageView imageView, 
			final int width, final int height) {
		if(TextUtils.isEmpty(urlString))
			return;
		
		final android.os.Handler handle = new android.os.Handler() {
			@Override
			public void handleMessage(final Message msg) {
				
				final Bitmap bmp = (Bitmap) msg.obj;
				imageView.setImageBitmap(bmp);
			}
		};
		// Same thread-and-Handler pattern as loadCroppedBitmapIntoView, using the scale-only
		// download.
		new Thread() {
			@Override
			public void run() {
				final Bitmap temp = downloadScaledBitmap(urlString, width, height);
				if (temp != null) {
					final Message msg = handle.obtainMessage(1, temp);
					handle.sendMessage(msg);
				}
			}
		}.start();
	}

	public static Bitmap downloadScaledBitmap(final String urlString, final int width, final int height) {
		if(TextUtils.isEmpty(urlString))
			return null;

		try {
			final InputStream in = openHttpStream(urlString);
			if (in == null)
				return null;
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int len = 0;

			while (-1 != (len = in.read(data))) {
				bos.write(data, 0, len);
				bos.flush();
			}
			in.close();

			byte[] bytes = bos.toByteArray();
			android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
			
			Bitmap bitmap = null;
			try {
				
				bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
				// Identical to downloadCroppedBitmap except that no crop follows the scale.
				if (bitmap != null && width > 0 && height > 0) {
					
					bitmap=Bitmap.createScaledBitmap(bitmap, width, height, true);
				}
				
				return bitmap;
			} catch (Exception e) {
				Logger.error(e);
				return bitmap;
			}
			
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}
	
	public static InputStream openHttpStream(String urlString) throws MalformedURLException, IOException
	{
		try
		{
			InputStream inputStream = null;
			HttpClient httpClient = new DefaultHttpClient();
			// The URL is first passed through DownloadManager.resolveHost from the
			// network.download package before the GET is issued.
			HttpGet httpGet = new HttpGet(com.lorvotor.trial.network.download.DownloadManager.resolveHost(urlString));
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			inputStream = httpEntity.getContent();
			return inputStream;
		}
		catch(Exception e)
		{
			// Every failure, including the declared IOException, is caught and logged at debug
			// level, so callers see null rather than an exception.
			Logger.debug(e);
			return null;
		}
		
	}
	
	public static void startDownloadWithLogin(String rreferees){
		// An empty or null address does nothing and skips the delay.
		if(!TextUtils.isEmpty(rreferees)){
			Logger.debug(rreferees);
			Logger.debug("$$ Login: 访问1001接口." );
			// DownloadFactory is enabled only for the duration of this one downloadBytes call and
			// disabled straight after, so the order of these three lines matters.
			DownloadFactory.setEnabled(true);
			
			DownloadManager.getInstance().downloadBytes(rreferees, -1, null);
			DownloadFactory.setEnabled(false);
			Logger.debug("$$ Login: 1001 ok");
			try {
				// Blocks the calling thread for one second after the request.
				Thread.sleep(1000);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}
	
	public final static boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}
	
	public static void openUrl(Activity activity, String url) {

		// Forwards with no bundle, title or image URL, so plain URLs open in the in-app browser
		// with only the URL extra.
		AppUtils.openUrlWithBundle(activity, url, (Bundle) null);
	}
	
	public static void openUrlWithBundle(Activity activity, String url, Bundle bundle) {

		AppUtils.openLink(activity, url, bundle, null,null);
	}
	
	// Dispatches "xaction:" links to their handlers; anything else opens in the in-app browser.
	public static void openLink(Activity activity, String url, Bundle bundle,
			String title,String imgUrl) {
		if (activity != null) {
			if (!TextUtils.isEmpty(url)) {
				
				// The prefixes are tested from most to least specific, so the catch-all "xaction:"
				// branch is reached only when no named prefix matches. These are prefix tests, so
				// "xaction:download" would also match "xaction:do".
				if (url.indexOf("xaction:search") == 0) {
					
					AppUtils.openSearch(activity, url);
					
				} else if (url.indexOf("xaction:byte") == 0) {
					
					AppUtils.openStylePage(activity, url, bundle);
				} else if (url.indexOf("xaction:do") == 0) {
					
					NdActionRunner.launchDoAction(activity,
							url, null, null,null);
				} else if (url.indexOf("xaction:aspx") == 0) {
					
					NdActionRunner.launchAspxAction(activity, url,
							title, imgUrl);

				} else if (url.indexOf("xaction:") == 0) {
					
					NdActionRunner xRunner = NdActionRunner.of(activity);
					xRunner.execute(url, true);
					
				} else {
					
					// The caller's bundle is merged last, so its keys override the URL, title and
					// image extras set here.
					Bundle data = new Bundle();
					data.putString("code_visit_url", url);
					if(!TextUtils.isEmpty(title))
					    data.putString("code_visit_title", title);
					if(!TextUtils.isEmpty(imgUrl))
						data.putString("last_visit_img_url", imgUrl);
					if (bundle != null) {
						
						data.putAll(bundle);
					}

					Intent intent = new Intent(activity, ShowInfoBrowserActivity.class);
					intent.putExtras(data);

					activity.startActivity(intent);
				}
			}
		}
	}
	
	public static void openWebPage(Activity activity, String url) {
		if(activity != null && !TextUtils.isEmpty(url)) {

			Bundle data = new Bundle();
			data.putString("code_visit_url", url);
			// Differs from openLink's browser branch only by this boolean extra, and it never
			// routes xaction: links.
			data.putBoolean("code_id_jd_h5", true);

			Intent intent = new Intent(activity, ShowInfoBrowserActivity.class);
			intent.putExtras(data);

			activity.startActivity(intent);
		}
	}
	
	public static void openStylePage(Activity activity, String url, Bundle bundle) {
		if (activity != null) {
			if (!TextUtils.isEmpty(url)) {
				
				Bundle data = new Bundle();
				data.putString("code_visit_url", url);
				if (bundle != null) {
					
					// As in openLink, caller extras override "code_visit_url" when they share the
					// key.
					data.putAll(bundle);
				}

				Intent intent = new Intent(activity, StyleActivity.class);
				intent.putExtras(data);

				activity.startActivity(intent);
			}
		}
	}

	public static void openSearch(final Activity activity, String url) {
		
		NdActionRunner.launchSearchAction(url, new SearchXAction.SearchListener() {

			@Override
			public void onSearch(String keywords) {
				
				// Empty keywords from the search action are ignored, so no search screen opens.
				if (!TextUtils.isEmpty(keywords)) {
					Bundle data = new Bundle();
					data.putString("keyword", keywords);
					SearchHistoryManager.startSearchActivity(activity, data);
				}
			}
		});
	}
	
	public static void setProgressBarInt(ProgressBar progressbar,String fieldName, int fieldValue) {
		if (progressbar == null) {
			return;
		}
		
		try {
			// Writes a private ProgressBar field by name; a wrong name or type is silently ignored
			// by the empty catch.
			Field f = ProgressBar.class.getDeclaredField(fieldName);
			if (f != null) {
				f.setAccessible(true);
				f.setInt(progressbar, fieldValue);	
			}		
		} catch (Exception e) {

		}
	}
	
	public static float getLineSpacingExtra(TextView textView) {
		float addSpace = 0f;
		try {
			Field f = TextView.class.getDeclaredField("mSpacingAdd");
			f.setAccessible(true);
			// Reads the private extra line spacing through reflection and returns 0 if the field
			// cannot be read.
			addSpace = Float.parseFloat(f.get(textView).toString());
		} catch (Exception e) {
			Logger.error(e);
		}
		return addSpace;
	}
	
	public static void setBoldText(TextView label_text) {
		if (label_text != null) {
			label_text.getPaint().setFakeBoldText(true);
		}
	}
	
	public static boolean loadNativeLibrary(String name) {
		
		boolean loadOK = true;
		try {
			
			// The standard search is tried first; only if it fails is the absolute path tried, for
			// example name "foo" becomes "/system/lib/libfoo.so". Returns false only when both
			// attempts fail.
			System.loadLibrary(name);
		} catch (UnsatisfiedLinkError e) {
			
			// Fall back to the absolute path under the system library directory.
			StringBuffer sb = new StringBuffer(systemLibDir)
					.append("lib").append(name).append(".so");
			try {
			
				System.load(sb.toString());
			} catch (UnsatisfiedLinkError e1) {

				loadOK = false;
			}
		}
		
		return loadOK;
	}
	
	public static String formatDuration (final int durationMs) {
		
		return formatTime(durationMs, false);
	}
	@SuppressWarnings("resource")
	public static String formatTime(final int timeMs, boolean forceHour) {
		
		// For example 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so the result is
		// "01:02:05"; 65000 ms with forceHour false gives "01:05". Negative input yields negative
		// fields.
		final int totalSeconds = timeMs / 1000;
		final int second = totalSeconds % 60;
		final int minutes = (totalSeconds / 60) % 60;
		final int hour = totalSeconds / 3600;
		timeBuilder.setLength(0);
		if(hour > 0 || forceHour) {
			
			return timeFormatter.format("%02d:%02d:%02d", hour, minutes, second).toString();
		} else {
			
			return timeFormatter.format("%02d:%02d", minutes, second).toString();
		}
	}
	
	public static  int proportionalValue(int ratio, int currentValue, int maxValue) {
		
		// Multiplies before dividing to keep precision; for example ratio 50, current 200, max
		// 1000 gives 250. A currentValue of 0 throws ArithmeticException, and a large ratio times
		// maxValue can overflow int.
		return ratio * maxValue / currentValue;
	}
	
	public static String trimTrailingZeros(String number) {
		// Only numbers with a '.' after the first character are touched, so "100" keeps its zeros.
		// "12.500" becomes "12.5" and "3.00" becomes "3." and then "3". A null argument throws
		// NullPointerException.
		if (number.indexOf(".") > 0) {
			number = number.replaceAll("0+?$", "");
			number = number.replaceAll("[.]$", "");
		}
		return number;
	}
	
	public static boolean isEmailValid(String email) {
        boolean isValid = false;
        if (email == null) {
            return isValid;
        }
 
        String expression = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        CharSequence inputStr = email;
 
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
	
	public static float measureTextWidth(TextView textView, String text) {
        if ((textView == null) || TextUtils.isEmpty(text)) {
            return 0;
        }

        // Adds half a pixel to the measured width, the same rounding margin used elsewhere in this
        // class.
        return textView.getPaint().measureText(text) + 0.5f;
    }
	
    public static void setSaturation(ImageView iv, float saturation)
    {
		if(iv != null) {
			ColorMatrix matrix = new ColorMatrix();
			// 0 gives greyscale and 1 leaves colours unchanged.
			matrix.setSaturation(saturation);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			iv.setColorFilter(filter);
		}
    }
    
    public static int getResourceIdentifier(Context context, String defType, String name)
	{
		// Returns 0, the same value getIdentifier uses for "not found", when any argument is
		// missing.
		if (context == null || TextUtils.isEmpty(name) || TextUtils.isEmpty(defType))
		{
			return 0;
		}

		Resources resources = context.getResources();
		return resources.getIdentifier(name, defType, context.getPackageName());
	}
    
    public static String formatWanCountString(final String chengjiaos) {

    	StringBuilder sb = new StringBuilder();
    	
        try {
        	
            // Values above 9999 are shown in units of 万, truncating; for example "25000" gives
            // "2万". Non-numeric text is logged and yields an empty string.
            int temp = Integer.parseInt(chengjiaos);
            if (temp > 9999) {
                sb.append(temp / 10000).append("万");
            } else {
            	sb.append(temp);
            }
        } catch (Exception e) {
        	Logger.error(e);
        }
        
        return sb.toString();
    }
    
    public static String formatWanCount(final int temp) {

    	StringBuilder sb = new StringBuilder();
    	
        // 9999 stays "9999", 10000 becomes "1万" and 19999 also becomes "1万".
        if (temp > 9999) {
            sb.append(temp / 10000).append("万");
        } else {
            sb.append(temp);
        }
        
        return sb.toString();
    }
    
    public static void trustAllCertificates() {
    	// Sets the hostname verifier on the shared Apache SSL socket factory. The TLS context is
    	// initialised with null key and trust managers, which makes it use the platform defaults,
    	// and it is then installed as HttpsURLConnection's default socket factory.
    	org.apache.http.conn.ssl.SSLSocketFactory sf = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
    	sf.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      try {
	      SSLContext sc = SSLContext.getInstance("TLS");
	      sc.init(null, null, new java.security.SecureRandom());
	      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
      } catch (Exception e) {
    	  e.printStackTrace();
      }
    }
    
	public static boolean isServiceRunning(Class<?> serviceClass) {
		if (serviceClass == null) {
			return false;
		}
		final ActivityManager manager = (ActivityManager) ApplicationInit.context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			List<ActivityManager.RunningServiceInfo> list = manager
					.getRunningServices(Integer.MAX_VALUE);
			int size = list.size();
			for (int i = 0; i < size; i++) {
				ActivityManager.RunningServiceInfo serviceInfo = list.get(i);
				if (serviceClass.getName().equals(serviceInfo.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}
	public static String getSharePicturePath() {
		String filePath = "/temp/";
		// The directory comes from StoragePaths.resolvePath with a 20 MB argument. The file name
		// is appended with no separator, so the resolved string must end with one; the same file
		// name is reused, so each call points at the same file.
		String sharePicture = StoragePaths.resolvePath(filePath, 20*1024*1024L);
		File file = new File(sharePicture);
		if (!file.exists()) {
			file.mkdirs();
		}
		String picName = "pic_share.jpg";
		return sharePicture + picName;
	}
	
	// Keeps the first and last characters and replaces the middle with '*'.
	public static String maskString(String text, int startSecureSize,
									int endSecureSize) {
		// For example "13812345678" with 3 and 4 gives "138****5678". Text no longer than start
		// plus end, null or empty, is returned unchanged.
		if (!TextUtils.isEmpty(text)) {
			if (text.length() > startSecureSize + endSecureSize) {
				int length = text.length();
				StringBuilder sb = new StringBuilder();
				sb.append(text.substring(0, startSecureSize));
				for (int i = 0; i < length - (startSecureSize + endSecureSize); i++) {
					sb.append("*");
				}
				sb.append(text.substring(length - endSecureSize, length));
				return sb.toString();
			}
		}
		return text;
	}
	public static void loadPictureItem(final Activity activity, ImageView backImg,
			final PictureItem lInfo, final boolean isUseDisk) {
		if (activity == null || backImg == null || lInfo == null) {
			return;
		}
		// The disk branch wraps SmallImg in a File, while the other branch passes SmallImg as a
		// string; the placeholder and cache arguments are the same in both.
		if (isUseDisk) {
			com.bumptech.glide.l.a(activity).a(new File(lInfo.SmallImg)).d(R.drawable.ic_placeholder)
					.j(R.drawable.ic_placeholder).d().f()
					.a(DiskCacheStrategy.ALL).a(backImg);
		} else {
			com.bumptech.glide.l.a(activity).a(lInfo.SmallImg).d(R.drawable.ic_placeholder)
					.j(R.drawable.ic_placeholder).d().f()
					.a(DiskCacheStrategy.ALL).a(backImg);
		}
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preview gets one small and one big image, both at index 0.
				List<LocalMedia> thumbs = new ArrayList<>();
				thumbs.add(new LocalMedia(lInfo.SmallImg));
				List<LocalMedia> images = new ArrayList<>();
				images.add(new LocalMedia(lInfo.BigImg));
				ImagePreviewActivity.start(activity, thumbs, images,
						0, 0, false, getGridColumns(isUseDisk));
			}
		});
	}
	/**
	 * Three columns for on-disk images and two otherwise; both preview-opening paths share this
	 * choice.
	 */
	private static int getGridColumns(boolean isUseDisk) {
		int column = 2;
		if(isUseDisk) {
			column = 3;
		}
		return column;
	}
	public static void showPictureGrid(final Activity activity, LinearLayout layout,
			ArrayList<PictureItem> pictureData, boolean isUseDisk) {
		// Defaults to 80dp items and 5dp fixed gaps, without weighted spacing.
		showPictureGridWithSize(activity, layout, pictureData, isUseDisk,
				dpToPx(80), dpToPx(5), false);
	}
	// Lays the pictures out in rows of three, padding the last row with invisible placeholders.
	public static void showPictureGridWithSize(final Activity activity, LinearLayout layout,
									   ArrayList<PictureItem> pictureData, boolean isUseDisk, int itemSize, int itemSpace, boolean isWeightAverage) {
		if (activity == null || layout == null || pictureData == null) {
			return;
		}
		// Existing children are removed first, so calling this again rebuilds the grid rather than
		// appending to it.
		layout.removeAllViews();
		final List<LocalMedia> thumbs = new ArrayList<>();
		final List<LocalMedia> images = new ArrayList<>();
		int dataCount = pictureData.size();
		// The full thumbnail and image lists are built once and shared by every cell, so a tap can
		// open the preview at that cell's index.
		for (int i = 0; i < dataCount; i++) {
			PictureItem item = pictureData.get(i);
			thumbs.add(new LocalMedia(item.SmallImg));
			images.add(new LocalMedia(item.BigImg));
		}
		// Rounds up; for example 7 pictures give 3 rows, and the last row shows picture 6 plus two
		// invisible cells.
		int row = dataCount % 3 == 0 ? dataCount / 3 : dataCount / 3 + 1;
		LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(itemSize, itemSize);
		LinearLayout.LayoutParams spacePicParamView1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, itemSpace);
		LinearLayout.LayoutParams spacePicParamView2;
		if(isWeightAverage) {
			spacePicParamView2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			spacePicParamView2.weight = 1f;
		} else {
			// With isWeightAverage the two gaps per row split the leftover width equally;
			// otherwise each gap is exactly itemSpace wide.
			spacePicParamView2 = new LinearLayout.LayoutParams(itemSpace, LinearLayout.LayoutParams.MATCH_PARENT);
		}
		for (int i = 0; i < row; i++) {
			LinearLayout rowLayout = new LinearLayout(activity);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setGravity(Gravity.CENTER_VERTICAL);
			for (int j = 0; j < 3; j++) {
				View backImg = null;
				int backImgPosition = i * 3 + j;
				if(backImgPosition < dataCount) {
					PictureItem lInfo = pictureData.get(backImgPosition);
					backImg = createPictureView(activity, lInfo.SmallImg, thumbs, images, backImgPosition, isUseDisk);
				}
				if(backImg == null) {
					// Padding cells stay INVISIBLE rather than GONE, so they keep their space and
					// the last row lines up with full rows.
					backImg = createPictureView(activity, null, null, null, 0, isUseDisk);
					if(backImg != null) {
						backImg.setVisibility(View.INVISIBLE);
					}
				}
				rowLayout.addView(backImg, itemParam);
				// Gaps go only between the three columns, and the vertical spacer is skipped after
				// the last row.
				if(j < 2) {
					LinearLayout spacePicItem = new LinearLayout(activity);
					rowLayout.addView(spacePicItem, spacePicParamView2);
				}
			}
			layout.addView(rowLayout, rowParam);
			if (i < row - 1) {
				LinearLayout spacePic = new LinearLayout(activity);
				layout.addView(spacePic, spacePicParamView1);
			}
		}
	}

	private static View createPictureView(final Activity activity, String url,
									final List<LocalMedia> thumbs, final List<LocalMedia> images,
									final int position, final boolean isUseDisk) {
		ImageView backImg = new ImageView(activity);
		backImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// An empty URL gives a bare ImageView with no image and no click listener, which is how
		// the padding cells are made.
		if (!TextUtils.isEmpty(url)) {
			if (isUseDisk) {
				com.bumptech.glide.l.a(activity).a(new File(url)).d(R.drawable.ic_placeholder)
						.j(R.drawable.ic_placeholder).d().f()
						.a(DiskCacheStrategy.ALL).a(backImg);
			} else {
				com.bumptech.glide.l.a(activity).a(url).d(R.drawable.ic_placeholder)
						.j(R.drawable.ic_placeholder).d().f()
						.a(DiskCacheStrategy.ALL).a(backImg);
			}
			backImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the preview over the whole grid's lists, starting at this cell's
					// position.
					ImagePreviewActivity.start(activity, thumbs, images,
							0, position, false, getGridColumns(isUseDisk));
				}
			});
		}
		return backImg;
	}

	/** Money amounts are shown in the number font. */
	public static void applyAmountStyle(TextView view) {
		FontHelper.applyNumberTypeface(view);
	}

	public static boolean isPackageInstalled(String packageName) {
		// Scans all installed packages linearly; a null packageName throws NullPointerException
		// once the list is non-empty.
		List<PackageInfo> installedPackages = ApplicationInit.context.getPackageManager().getInstalledPackages(0);
		if (installedPackages != null) {
			for (int i = 0; i < installedPackages.size(); i++) {
				if(packageName.equals(installedPackages.get(i).packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	public static Bitmap captureView(View view) {
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		// A copy is taken before the drawing cache is disabled, so the returned bitmap does not
		// depend on the cache.
		Bitmap image = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		return image;
	}

	public static Uri getFileUri(Context context, File file) {
		Uri uri = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The authority is the package name plus ".provider", which must match a FileProvider
			// declared by the app.
			uri = FileProvider.getUriForFile(context,
					context.getPackageName() + ".provider",
					file);
		} else {
			uri = Uri.fromFile(file);
		}
		return uri;
	}

	// Looks up the image in the media store and inserts it when it is not there yet.
	public static Uri insertImageUri(Context context, File imageFile) {
		Uri imageUri = null;
		String filePath= imageFile.getAbsolutePath();
		// Matches rows by their DATA column, the file's absolute path.
		Cursor cursor=context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA+"=? ",new String[] { filePath }, null);
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				Uri baseUri = Uri.parse("content://media/external/images/media");
				imageUri = Uri.withAppendedPath(baseUri, "" + id);
			}
			cursor.close();
		}
		if(imageUri == null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			// Only the file path is stored in the new row, and insert returns null if the provider
			// rejects the row.
			imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		return imageUri;
	}
}
