/*
 * Turns one compressed sound packet into 8-bit PCM. decodeAdpcm seeds the predictor and step index
 * from bytes inside the packet itself. For each 4-bit code it takes a step from STEP_TABLE, adds
 * or subtracts a scaled step and then moves the index by INDEX_TABLE. No state is kept between
 * calls, so each packet decodes on its own.
 */
package com.taltavel.tenmonthbaby.utils;

/**
 * IMA ADPCM decoder for the SOUND1 packets of the monitor.
 */
public class ADPCM {

    private static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8 };

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

    /**
     * Decodes one packet of packetLen bytes at src[srcPos]. Its last dataLen bytes hold two 4-bit
     * codes each, low nibble first; the 4 bytes before them hold the starting sample (16-bit,
     * little-endian), the step index and one unused byte. Each sample is written to dst from
     * dstPos as 8-bit unsigned PCM.
     *
     * @return the number of bytes written, dataLen * 2
     */
    public static int decodeAdpcm(byte[] dst, int dstPos, byte[] src, int srcPos, int dataLen,
            int packetLen) {
        int dataPos = srcPos + packetLen - dataLen;
        // The short cast sign-extends the 16-bit start value, so bytes 0x00 and 0x40 give 16384.
        int predicted = (short) ((src[dataPos - 4] & 0xFF) | (src[dataPos - 3] << 8));
        // STEP_TABLE has 89 entries, so the index from the packet is capped at 88.
        int index = Math.min(src[dataPos - 2] & 0xFF, 88);
        for (int i = 0; i < dataLen * 2; i++) {
            // i / 2 picks the byte; even i takes its low nibble and odd i its high nibble.
            int code = (src[dataPos + i / 2] >> (i % 2 * 4)) & 0x0F;
            int step = STEP_TABLE[index];
            // diff is step/8, plus step, step/2 and step/4 for code bits 4, 2 and 1; bit 8 makes
            // it negative.
            int diff = step >> 3;
            if ((code & 4) != 0) {
                diff += step;
            }
            if ((code & 2) != 0) {
                diff += step >> 1;
            }
            if ((code & 1) != 0) {
                diff += step >> 2;
            }
            predicted += (code & 8) != 0 ? -diff : diff;
            predicted = Math.min(Math.max(predicted, -32768), 32767);
            index = Math.min(Math.max(index + INDEX_TABLE[code], 0), 88);
            // Taking the high byte and adding 128 maps the signed range to 0..255, so -32768 gives
            // 0 and 12289 gives 176.
            dst[dstPos + i] = (byte) ((predicted >> 8) + 128);
        }
        return dataLen * 2;
    }
}
