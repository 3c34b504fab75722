/*
 * One shared instance keeps the code of the image it drew last, so a caller must draw the image
 * before reading the code to check against. Before the first draw the code is empty.
 */
package com.solmevo.trial.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Image code for the verify dialog: every getBitmap() draws a new random code, getCode() returns
 * the code of the last image.
 */
public class CaptchaManager {
    private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final int WIDTH = 200, HEIGHT = 80, LENGTH = 4;
    private static CaptchaManager instance;

    private final Random random = new Random();
    private String code = "";

    public static synchronized CaptchaManager getInstance() {
        if (instance == null)
            instance = new CaptchaManager();
        return instance;
    }

    public Bitmap getBitmap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            sb.append(CHARS[random.nextInt(CHARS.length)]);
        }
        code = sb.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(HEIGHT * 0.6f);
        paint.setFakeBoldText(true);
        for (int i = 0; i < LENGTH; i++) {
            paint.setColor(Color.rgb(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            // Integer arithmetic spaces the letters 45 px apart: x is 15 + i*180/4, giving 15, 60,
            // 105 and 150. The baseline sits at 56 px, moved by -5 to +4, and the text is 48 px
            // high.
            canvas.drawText(String.valueOf(code.charAt(i)), 15 + i * (WIDTH - 20) / LENGTH, HEIGHT * 0.7f + random.nextInt(10) - 5, paint);
        }
        paint.setStrokeWidth(2);
        // The four lines are drawn after the text, so they cross the letters. Their channels go up
        // to 199, lighter than the letters' 0 to 119, yet still darker than the 238 grey ground.
        for (int i = 0; i < 4; i++) {
            paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }
}
