/*
 * Encodes a string as a QR code with ZXing and paints it into an ARGB bitmap of the requested
 * width and height, giving callers an image ready to show, or null when encoding fails.
 */
package com.fenromex.story.mobile.android.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码图片
 */
public class CreateQR {

    /**
     * @return 黑白二维码，生成失败时为 null
     */
    public Bitmap generateBitmap(String content, int width, int height) {
        // UTF-8 lets non-ASCII content such as Chinese text be encoded, and a margin of 1 keeps
        // the quiet zone thin so the code fills most of the bitmap.
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // Pixels are stored row by row, so cell (x, y) goes to index y * width + x. For
            // example, with width 200 the cell (3, 2) lands at index 403. Set cells become opaque
            // black and all others opaque white.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            LogUtil.e("二维码生成失败:" + e);
            return null;
        }
    }
}
