/*
 * Signs query parameters for one API action and puts actions behind an image captcha.
 * buildRequestUrl collects name=value pairs and writes them into the URL in insertion order. It
 * then appends a sign that computeSign builds from the same list, hashed with Md5Hasher and
 * upper-cased. showVerifyDialog either confirms at once or shows a dialog whose image and expected
 * code both come from CaptchaManager, and it reports the outcome through VerifyCallback.
 */
package com.solmevo.trial.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorvotor.trial.R;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.util.crypto.Md5Hasher;

import java.util.ArrayList;
import java.util.Collections;

public class VerifyHelper {

    public static String buildRequestUrl(String tel, int status) {

        ArrayList<String> pms = new ArrayList<>();
        pms.add("actionid=2007");
        pms.add("mobilephone=" + tel);
        pms.add("state=" + status);
        // The timestamp is in whole seconds, so 1700000000123 ms becomes 1700000000.
        pms.add("timestamp=" + System.currentTimeMillis() / 1000);
        pms.add("sessionid=" + SessionManager.getSessionId());
        //API URL生成
        StringBuilder request = new StringBuilder("https://api.example/Api.ashx?");
        // The URL is written before computeSign sorts the list in place, so the query keeps
        // insertion order while the sign uses sorted order. Every pair ends with "&", so sign
        // follows directly.
        for (int i = 0; i < pms.size(); i++) {
            request.append(pms.get(i)).append("&");
        }
        request.append("sign=").append(new Md5Hasher().hash(computeSign(pms)).toUpperCase());
        return request.toString();
    }

    /**
     * Decoded once when the class loads. computeSign puts it at both the start and the end of the
     * string to hash.
     */
    public static final String signKey = EncryptionHelper.getInstance().decode("n7=7=7d",
            "U%AEM%2C%BF%D7%8C%3F%9D%D4%FA%8F%EE%C2f%F8%89a%F9P%A7%99%0C%DC%7Bjg9%CA%0C%A6%B6%D0%D9%BA%A6F%CC%F9%5F%5D%A5%F2Qh%C5%BE%E6u%FA%AEU%D8d%A4P%19L%BAl%98%22%25%9B%D8%A0sC%1B9%19%0D%9E%5C%DF%16%C2%BC%2D%A7%80%E8%7F5%B6%CF%0A%EA%80%E8%7F5%B6%CF%0A%EA%80%E8%7F5%B6%CF%0A%EA%80%E8%7F5%B6%CF%0A%EA%80%E8%7F5%B6%CF%0A%EA%80%E8%7F5%B6%CF%0A%EA%80%E8%7F5%B6%CF%0A%EA%80%E8%7F5%B6%CF%0A%EA%80%E8%7F5%B6%CF%0A%EA%80%E8%7F5%B6%CF%0A%EA%80%E8%7F5%B6%CF%0A%EA");

    //签名算法
    private static String computeSign(ArrayList<String> pms) {
        String sign = "";
        // Sorting is plain string order on whole pairs, which gives actionid, mobilephone,
        // sessionid, state, timestamp here. Each pair loses its "=", so "state=1" becomes
        // "state1", and the pieces are joined with no separator. A null list yields the empty
        // string.
        if (pms != null) {
            // 排序
            Collections.sort(pms);
            // 拼接
            sign = "";
            sign += signKey;
            for (int i = 0; i < pms.size(); i++) {
                sign += pms.get(i).replace("=", "");
            }
            // 最后再补齐
            sign += signKey;
        }
        return sign;
    }

    public static void showVerifyDialog(Activity context, VerifyCallback callback) {
        if (context == null || callback == null) return;
        // When verification is hidden, onConfirm runs at once and no dialog is built.
        if (StyleZoneManager.isVerifyHidden()) {
            if (callback != null) callback.onConfirm();
        } else {
            View view = View.inflate(context, R.layout.dialog_verify_code, null);
            EditText input = view.findViewById(R.id.input);
            ImageView img = view.findViewById(R.id.img);
            img.setImageBitmap(CaptchaManager.getInstance().getBitmap());
            // Tapping the image fetches a fresh bitmap. The confirm handler calls getCode() at
            // click time, not when the dialog opens.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    img.setImageBitmap(CaptchaManager.getInstance().getBitmap());
                }
            });
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
            builder.setCustomView2(view);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String code = CaptchaManager.getInstance().getCode();
                    String str = input.getText().toString();
                    // The comparison ignores case, so "Ab3x" matches "aB3X". Empty input always
                    // fails.
                    if (!TextUtils.isEmpty(str) && str.toLowerCase().equals(code.toLowerCase())) {
                        if (callback != null) {
                            callback.onConfirm();
                        }
                        ToastUtils.showTextWithGravity("验证码正确！", Gravity.CENTER, Toast.LENGTH_SHORT);
                        dialogInterface.dismiss();
                        AppUtils.hideKeyboard(input);
                    } else {
                        if (callback != null) {
                            callback.onCancel();
                        }
                        ToastUtils.showTextWithGravity("验证码错误，请重新输入！", Gravity.CENTER, Toast.LENGTH_SHORT);
                    }
                }
            });
            // Cancelling dismisses the dialog, hides the keyboard, then always reports onCancel.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    AppUtils.hideKeyboard(input);
                    if (callback != null) {
                        callback.onCancel();
                    }
                    ToastUtils.showTextWithGravity("验证码错误！", Gravity.CENTER, Toast.LENGTH_SHORT);
                }
            });
            builder.show2();
        }
    }

    /**
     * onConfirm means the captcha passed or was skipped. onCancel means a wrong entry or the
     * cancel button, and it may arrive more than once per dialog.
     */
    public interface VerifyCallback {
        void onConfirm();

        void onCancel();
    }
}
