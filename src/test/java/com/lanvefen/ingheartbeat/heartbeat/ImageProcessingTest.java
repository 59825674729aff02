/*
 * Checks decodeYUV420SPtoRedAvg on a tiny 4x2 frame of luma plus one interleaved chroma row, and
 * checks that a null frame yields 0 instead of throwing.
 */
package com.lanvefen.ingheartbeat.heartbeat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageProcessingTest {

    @Test
    public void averagesRedOfFrame() {
        // 4x2 luma all 116, then one V/U row: V=128 (v=0) for columns 0-1, V=228 (v=100) for 2-3.
        byte[] frame = {116, 116, 116, 116, 116, 116, 116, 116, (byte) 128, (byte) 128, (byte) 228, (byte) 128};
        // red = min(1192*(116-16) + 1634*v, 262143) >> 10: 116 for v=0, 255 for v=100; (4*116 + 4*255) / 8 = 185
        assertEquals(185, ImageProcessing.decodeYUV420SPtoRedAvg(frame, 4, 2));
        assertEquals(0, ImageProcessing.decodeYUV420SPtoRedAvg(null, 4, 2));
    }
}
