package com.talranex.common.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.View;

import com.talranex.common.network.wifi.WifiUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small UI and resource helpers.
 */
public class ETTool {

    /**
     * Density-independent pixels to pixels, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * A message with one button that only closes the box.
     */
    public static void MessageBox(Context context, String message, String buttonText) {
        MessageBox(context, message, buttonText, null);
    }

    /**
     * A message with one button; the box cannot be dismissed otherwise. onOk, when given, runs on
     * the main thread after the button is pressed.
     */
    public static void MessageBox(Context context, String message, String buttonText, final Runnable onOk) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                })
                .show();
    }

    /**
     * This device's address on the local network, "" when it has none.
     */
    public static String getLocalIpAddress(boolean useIPv4) {
        return WifiUtils.getIPAddress(useIPv4);
    }

    /**
     * The whole text of a raw resource, read as UTF-8.
     */
    public static String loadRawFileString(Context context, int rawId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(rawId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The straight-line distance between two points, in pixels.
     */
    public static double pointToPoint(Point a, Point b) {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Enables the view at full opacity, or disables it and shows it half transparent.
     */
    public static void setViewEnabelAndAlpha(View view, boolean enable) {
        if (view == null) {
            return;
        }
        view.setEnabled(enable);
        view.setAlpha(enable ? 1.0f : 0.5f);
    }
}
