/*
 * Turns a camera preview frame in YUV420SP layout into the average red intensity of its pixels.
 * decodeYUV420SPtoRedAvg is the public entry point: it calls the private summing method, which
 * converts every pixel to RGB in fixed-point arithmetic and keeps only the red byte, then divides
 * the total by the pixel count.
 */
package com.lanvefen.ingheartbeat.heartbeat;

public abstract class ImageProcessing {

    // Converts each YUV420SP pixel to RGB and adds up its red component.
    private static int decodeYUV420SPtoRedSum(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null) return 0;

        final int frameSize = width * height;

        int sum = 0;
        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & yuv420sp[yp]) - 16;
                if (y < 0) y = 0;
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // The clamp keeps each channel in 0..262143, the 18-bit range. The shifts below
                // then move bits 10..17 into one byte. Example: luma byte 235 with v=0 gives
                // r=1192*219=261048, so red = 261048>>10 = 254.
                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

                int pixel = (0xff000000 | ((r << 6) & 0xff0000) |
                        ((g >> 2) & 0xff00) | ((b >> 10) & 0xff));

                int red = (pixel >> 16) & 0xff;
                sum = (sum + red);
            }
        }
        return sum;
    }

    public static int decodeYUV420SPtoRedAvg(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null)
            return 0;

        final int frameSize = width * height;
        int sum = decodeYUV420SPtoRedSum(yuv420sp, width, height);
        // Integer division truncates. Width and height must be positive: a frame size of 0 makes
        // this throw ArithmeticException.
        return (sum / frameSize);
    }
}
