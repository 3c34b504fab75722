/*
 * Renders text as a QR code bitmap with ZXing. encodeQrCode passes optional encoding hints to
 * QRCodeWriter, turns the resulting bit matrix into a two-colour pixel array and copies it into an
 * ARGB_8888 bitmap. createQrCode is the shortcut with UTF-8, error correction level H, a margin of
 * 1 and opaque black on opaque white. Empty content, a negative size or an encoding error all give
 * null.
 */
package com.solmevo.trial.util;

import android.graphics.Bitmap;
import android.support.annotation.ColorInt;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QrCodeUtils {

    /**
     * 生成二维码
     *
     * @param content 二维码内容
     * @param width   二维码宽
     * @param height  二维码高
     */
    public static Bitmap createQrCode(String content, int width, int height) {
        return encodeQrCode(content, width, height, "UTF-8", "H", "1", 0xFF000000, 0xFFFFFFFF);
    }

    /**
     * 生成二维码
     *
     * @param content         二维码内容
     * @param width           二维码宽
     * @param height          二维码高
     * @param characterSet    设置字符转码格式 可以为null
     * @param errorCorrection 设置二维码复杂度(支持:L,M,Q,H,分别代表7%,15%,25%和30%的纠正能力) 可以为null
     * @param margin          设置空白边距的宽度 可以为null
     * @param colorBlack      二维码黑色部分的颜色
     * @param colorWhite      二维码白色部分的颜色
     */
    public static Bitmap encodeQrCode(String content, int width, int height, String characterSet, String errorCorrection, String margin,
                                      @ColorInt int colorBlack, @ColorInt int colorWhite) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        if (width < 0 || height < 0) {
            return null;
        }

        try {
            /** 配置参数 */
            Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
            // Each hint is added only when its string is non-empty, so a null or empty argument
            // leaves ZXing's default for that setting.
            if (!TextUtils.isEmpty(characterSet)) {
                hst.put(EncodeHintType.CHARACTER_SET, characterSet);
            }
            if (!TextUtils.isEmpty(errorCorrection)) {
                hst.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
            }
            if (!TextUtils.isEmpty(margin)) {
                hst.put(EncodeHintType.MARGIN, margin);
            }

            /** 生成二维码 */
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hst);

            /** 二维码黑色区域为colorBlack所指颜色，白色区域为colorWhite所指颜色 */
            int[] pixels = new int[width * height];
            // Pixels are stored row by row, with (x, y) at index y * width + x; in a code 100
            // pixels wide, the point (3, 2) lands at 203. The matrix is built at the requested
            // width and height, so each matrix cell maps to one pixel.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = colorBlack;
                    } else {
                        pixels[y * width + x] = colorWhite;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals width because the array holds rows back to back with no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
