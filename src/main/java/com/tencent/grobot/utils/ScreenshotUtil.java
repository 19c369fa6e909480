/*
 * Captures an Activity's window into an ARGB_8888 bitmap with PixelCopy and writes it to the given
 * path as a JPEG, reporting the outcome through ScreenshotCallback. takeScreenshot checks the
 * activity and window size on the calling thread, then asks PixelCopy for the pixels, whose result
 * arrives on the main looper. On success, saveScreenshot compresses and writes the bitmap on a new
 * background thread and posts success or error back to the main thread. A null callback is
 * allowed, and results are then dropped.
 */
package com.tencent.grobot.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 屏幕截图工具类
 */
public class ScreenshotUtil {
    
    /**
     * 截图回调接口
     */
    public interface ScreenshotCallback {
        /**
         * 截图成功
         * @param screenshotPath 截图文件路径
         */
        void onSuccess(String screenshotPath);
        
        /**
         * 截图失败
         * @param error 错误信息
         */
        void onError(String error);
    }
    
    /**
     * 截取 Activity 窗口并保存到文件
     */
    public static void takeScreenshot(Activity activity, String screenshotPath, ScreenshotCallback callback) {
        // A finishing activity is rejected before any bitmap is allocated.
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onError("Activity is null or finishing");
            }
            return;
        }
        
        // 获取 DecorView
        View decorView = activity.getWindow().getDecorView();
        // Before the first layout the decor view measures 0×0, and Bitmap.createBitmap throws for
        // a zero width or height.
        if (decorView.getWidth() <= 0 || decorView.getHeight() <= 0) {
            if (callback != null) {
                callback.onError("Window is not laid out yet");
            }
            return;
        }
        
        // 创建 Bitmap（宽度和高度与 View 相同）
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
 
        // 获取 View 在窗口中的位置
        int[] loc = new int[2];
        // The destination rect is the view's bounds in window coordinates, so a 1080×2340 decor at
        // (0,0) gives (0,0,1080,2340), the same size as the bitmap.
        decorView.getLocationInWindow(loc);
        Rect dest = new Rect(loc[0],loc[1],loc[0] + decorView.getWidth(),loc[1] + decorView.getHeight());

        // The window overload of PixelCopy.request needs API 26, and the listener is run through a
        // main-looper Handler.
        PixelCopy.request(activity.getWindow(), dest, bitmap,result -> {
                if (result == PixelCopy.SUCCESS) {
                    // 截图成功，保存到文件
                    saveScreenshot(bitmap, screenshotPath, callback);
                } else {
                    // 截图失败
                    if (callback != null) {
                        callback.onError("Failed to capture screen");
                    }
                }
        },new Handler(Looper.getMainLooper()));
    }
    
    /**
     * 保存截图到文件（在后台线程执行文件 IO）
     */
    private static void saveScreenshot(Bitmap bitmap, String screenshotPath, ScreenshotCallback callback) {
        // Compression and file IO run off the main thread, with one new thread per screenshot.
        new Thread(() -> {
            FileOutputStream fos = null;
            try {
                File file = new File(screenshotPath);
                fos = new FileOutputStream(file);
                // 压缩为 JPEG 格式，质量 90%
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                    // A false return from compress is sent into the same catch, so the caller gets
                    // onError instead of a partial file being reported as success.
                    throw new IOException("JPEG compression failed");
                }
                fos.flush();
                
                // 回到主线程返回结果
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The success callback is posted to the main thread, so the caller sees every
                    // outcome on the UI thread.
                    if (callback != null) {
                        callback.onSuccess(screenshotPath);
                    }
                });
            } catch (IOException e) {
                // 文件保存失败
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) {
                        callback.onError("Failed to save screenshot: " + e.getMessage());
                    }
                });
            } finally {
                // 关闭文件流
                if (fos != null) {
                    try {
                        // A close failure is ignored because the result has already been posted.
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
                // 回收 Bitmap
                if (bitmap != null && !bitmap.isRecycled()) {
                    // The bitmap is freed once the write attempt ends, because only the path is
                    // handed to the callback.
                    bitmap.recycle();
                }
            }
        }).start();
    }
}
