/*
 * Builds nine-byte command frames: 0xAA, a channel byte, a function code, an output or slot byte,
 * four payload bytes, then 0xBB. Each public builder except the favourite-save one packs its value
 * with putInt, low byte first, and passes it to buffer_finished with its own function code. The
 * favourite-save builder places two raw bytes and leaves bytes 6 and 7 zero through
 * buffer_finished_savefav.
 */
package com.mibenor.Send;

public class Buffer {

    /**
     * Frame delimiters at byte 0 and byte 8.
     */
    private static final byte begin=(byte)0xAA;
    private static final byte end=(byte)0xBB;

    /**
     * Function codes written into byte 2 of the frame.
     */
    private static final int EQ_GAIN = 1;
    private static final int EQ_F0 = 2;
    private static final int EQ_Q = 3;
    private static final int EQ_BASS = 7;

    private static final int DATACOVER_EQ = 13;
    private static final int DATACOVER_Crossover = 17;
    private static final int NOISE = 24;

    private static final int SAVE_TO_AMP = 12;

    /**
     * The payload is copied from byte 4 on and must hold at most four bytes, or System.arraycopy
     * throws IndexOutOfBoundsException. The callers' byte casts keep only the low eight bits of
     * the channel and output numbers, so 256 becomes 0.
     */
    private static byte[] buffer_finished(byte channel_num,byte func,byte output_num , byte[] buffer_int) {
        byte[] buffer = new byte[9];
        buffer[0]=begin;
        buffer[1]=channel_num;
        buffer[2]=func;
        buffer[3]=output_num;
        System.arraycopy(buffer_int, 0, buffer, 4, buffer_int.length);
        buffer[8]=end;
        return buffer;
    }

    public static byte[] buffer_eq_gain_output(int gain, int channel_num, int output_num) {
        byte[] buf = new byte[4];
        putInt(buf,gain,0);
        return buffer_finished((byte)channel_num, (byte)EQ_GAIN, (byte)output_num, buf);
    }

    public static byte[] buffer_eq_bass_output(int gain, int channel_num, int output_num) {
        byte[] buf = new byte[4];
        putInt(buf,gain,0);
        return buffer_finished((byte)channel_num, (byte)EQ_BASS, (byte)output_num, buf);
    }

    public static byte[] buffer_eq_f0_output(int f0, int channel_num, int output_num) {
        byte[] buf = new byte[4];
        putInt(buf,f0,0);
        return buffer_finished((byte)channel_num, (byte)EQ_F0, (byte)output_num, buf);
    }

    public static byte[] buffer_eq_q_output(int q, int channel_num, int output_num) {
        byte[] buf = new byte[4];
        putInt(buf,q,0);
        return buffer_finished((byte)channel_num, (byte)EQ_Q, (byte)output_num, buf);
    }

    /**
     * Noise level frames always carry channel 0 and output 0.
     */
    public static byte[] buffer_noise(int level) {
        byte[] buf = new byte[4];
        putInt(buf, level, 0);
        return buffer_finished((byte) 0, (byte) NOISE, (byte) 0, buf);
    }

    /**
     * The payload is four zero bytes, so only the function code and the channel and output bytes
     * carry meaning.
     */
    public static byte[] buffer_eq_datacover(int channel_num, int output_num) {
        byte[] buffer_int = new byte[4];

        putInt(buffer_int, 0, 0);
        return buffer_finished((byte) channel_num, (byte) DATACOVER_EQ, (byte) output_num, buffer_int);
    }

    public static byte[] buffer_crossover_datacover(int channel_num, int output_num) {
        byte[] buffer_int = new byte[4];

        putInt(buffer_int, 0, 0);
        return buffer_finished((byte) channel_num, (byte) DATACOVER_Crossover, (byte) output_num, buffer_int);
    }


    /**
     * LSBbyte and MSBbyte land in bytes 4 and 5, favourite_num in byte 3, and bytes 6 and 7 are
     * zero.
     */
    public static byte[] buffer_favorite_save(int favorite_num, int LSBbyte, int MSBbyte) {
        byte[] buffer_int = new byte[2];
        buffer_int[0] = (byte)LSBbyte;
        buffer_int[1] = (byte)MSBbyte;
        return buffer_finished_savefav((byte) 0, (byte) SAVE_TO_AMP, (byte) favorite_num, buffer_int);

    }

    private static byte[] buffer_finished_savefav(byte channel_num,byte func,byte output_num , byte[] buffer_int) {
        byte[] buffer = new byte[9];
        buffer[0]=begin;
        buffer[1]=channel_num;
        buffer[2]=func;
        buffer[3]=output_num;
        buffer[6]=0x00;
        buffer[7]=0x00;
        System.arraycopy(buffer_int, 0, buffer, 4, buffer_int.length);
        buffer[8]=end;
        return buffer;
    }

    /**
     * Writes x as four little-endian bytes at index to index+3: 1000 (0x3E8) becomes E8 03 00 00,
     * and negative values keep their two's-complement high bytes, so -1 is FF FF FF FF.
     */
    private static void putInt(byte[] bb, int x, int index) { // 將int拆成byte型態put進buffer
        bb[index+0] = (byte) (x >> 0);
        bb[index+1] = (byte) (x >> 8);
        bb[index+2] = (byte) (x >> 16);
        bb[index+3] = (byte) (x >> 24);
    };
}
