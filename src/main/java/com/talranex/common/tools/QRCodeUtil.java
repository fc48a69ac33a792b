/*
 * Renders text as a QR code bitmap with ZXing, painting each pixel from the encoded bit matrix in
 * a caller-chosen dark or light color. The short overload supplies UTF-8, error correction level
 * H, a margin of 2, and black on white. Both overloads return null instead of throwing when input
 * is unusable or encoding fails.
 */
package com.talranex.common.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 二维码生成工具类
 */
public class QRCodeUtil {

    /**
     * 生成二维码图片，默认样式
     *
     * @param content 字符串内容
     * @param width   二维码宽度
     * @param height  二维码高度
     * @return 一个二维码Bitmap，失败时为null
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height) {
        return createQRCodeBitmap(content, width, height, "UTF-8", "H", "2", Color.BLACK, Color.WHITE);
    }

    /**
     * 生成二维码图片
     *
     * @param content                字符串内容
     * @param width                  二维码宽度
     * @param height                 二维码高度
     * @param character_set          编码方式
     * @param error_correction_level 容错率
     * @param margin                 空白边距
     * @param color_black            黑色色块
     * @param color_white            白色色块
     * @return 一个二维码Bitmap
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height,
                                            String character_set, String error_correction_level,
                                            String margin, int color_black, int color_white) {
        // 字符串内容判空
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // 宽和高>0
        if (width <= 0 || height <= 0) {
            return null;
        }

        try {
            // Only non-empty hint strings are added, so a null or empty argument leaves ZXing's
            // own default for that hint.
            Hashtable<EncodeHintType, String> hst = new Hashtable<>();
            if (!TextUtils.isEmpty(character_set)) {
                /** 设置字符编码 */
                hst.put(EncodeHintType.CHARACTER_SET, character_set);
            }

            if (!TextUtils.isEmpty(error_correction_level)) {
                /** 设置容错级别，默认为L */
                hst.put(EncodeHintType.ERROR_CORRECTION, error_correction_level);
            }

            if (!TextUtils.isEmpty(margin)) {
                /** 设置空白边距的宽度 */
                hst.put(EncodeHintType.MARGIN, margin);
            }

            BitMatrix matrix;
            // Throws WriterException when the content cannot be encoded; that is caught below and
            // turns into a null result.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hst);

            // One ARGB int per pixel in row-major order: pixel (x, y) sits at y * width + x, so
            // with width 300 the pixel at x 5, y 2 lands at index 605.
            int[] pixels = new int[width * height];

            /** 下面这里按照二维码的算法，逐个生成二维码的图片，两个for循环是图片横列扫描的结果 */
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = color_black;
                    } else {
                        pixels[y * width + x] = color_white;
                    }
                }
            }

            /** 生成二维码图片的格式，使用ARGB_8888 */
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // The stride equals width because the rows in pixels are packed with no padding
            // between them.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // Reached only after a WriterException; empty content and a non-positive size returned
        // null earlier.
        return null;
    }

}
