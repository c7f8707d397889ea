/*
 * Builds lookup tables at class load that map each byte value 0..255 to a 50-sample PCM waveform,
 * and uses them in encodeBits to turn a data array into one playable buffer. Each byte is framed
 * as a 0 start bit, eight data bits least significant first, and a 1 stop bit; each bit becomes
 * one 5-sample segment. A bit equal to the one before gets a segment that flips level and flips
 * back; a bit that differs gets a flat segment at the opposite level. There are two tables per
 * amplitude because the waveform depends on whether the preceding segment ended high or low, and
 * encodeBits picks the table by the sign of the last sample written.
 */
package cn.welvimex.tech.api.pcm;

import java.util.HashMap;
import java.util.Map;

public final class AudioDataEncode {
    /**
     * Read at each branch of encodeBits; 1 selects full-scale waves, and any other value selects
     * the ±8888 set.
     */
    public volatile static int amplitude = 0;//声波强度,默认0，0：较小音量(8888)，1：最大音量
    private static final int WAVE_1_TYPE = 1;//第1种波形类型
    private static final int WAVE_2_TYPE = 2;//第2种波形类型
    private static final int WAVE_3_TYPE = 3;//第3种波形类型
    private static final int WAVE_4_TYPE = 4;//第4种波形类型
    private static final int WAVE_1_TYPE_8888 = 5;//第5种波形类型
    private static final int WAVE_2_TYPE_8888 = 6;//第6种波形类型
    private static final int WAVE_3_TYPE_8888 = 7;//第7种波形类型
    private static final int WAVE_4_TYPE_8888 = 8;//第8种波形类型

    /**
     * Index 0 of each 5-sample wave stays at the array default 0; the static block sets indices
     * 1-4.
     */
    private static final short[] WAVE_1 = new short[5];//最大音量：由低到高
    private static final short[] WAVE_2 = new short[5];//最大音量：由高到低
    private static final short[] WAVE_3 = new short[5];//最大音量：保持高
    private static final short[] WAVE_4 = new short[5];//最大音量：保持低

    private static final short[] WAVE_1_8888 = new short[5];//较小音量：由低到高
    private static final short[] WAVE_2_8888 = new short[5];//较小音量：由高到低
    private static final short[] WAVE_3_8888 = new short[5];//较小音量：保持高
    private static final short[] WAVE_4_8888 = new short[5];//较小音量：保持低
    /**
     * Maps the type ids 1-8 to their sample arrays, for use while building the tables and for the
     * trailing segment.
     */
    private static Map<Integer, short[]> type_Wave = new HashMap<Integer, short[]>();

    /**
     * Table _1 assumes the preceding segment ended high (type 1), table _2 that it ended low (type
     * 2). Keys are Short, so lookups need Short keys: an Integer of the same value finds nothing.
     */
    public static Map<Short, short[]> byte2WaveMap_1;
    public static Map<Short, short[]> byte2WaveMap_2;
    public static Map<Short, short[]> byte2WaveMap_1_8888;
    public static Map<Short, short[]> byte2WaveMap_2_8888;

    static {
        WAVE_1[1] = -32768;
        WAVE_1[2] = -32768;
        WAVE_1[3] = 32767;
        WAVE_1[4] = 32767;

        WAVE_2[1] = 32767;
        WAVE_2[2] = 32767;
        WAVE_2[3] = -32768;
        WAVE_2[4] = -32768;

        WAVE_3[1] = 32767;
        WAVE_3[2] = 32767;
        WAVE_3[3] = 32767;
        WAVE_3[4] = 32767;

        WAVE_4[1] = -32768;
        WAVE_4[2] = -32768;
        WAVE_4[3] = -32768;
        WAVE_4[4] = -32768;

        WAVE_1_8888[1] = -8888;
        WAVE_1_8888[2] = -8888;
        WAVE_1_8888[3] = 8888;
        WAVE_1_8888[4] = 8888;

        WAVE_2_8888[1] = 8888;
        WAVE_2_8888[2] = 8888;
        WAVE_2_8888[3] = -8888;
        WAVE_2_8888[4] = -8888;

        WAVE_3_8888[1] = 8888;
        WAVE_3_8888[2] = 8888;
        WAVE_3_8888[3] = 8888;
        WAVE_3_8888[4] = 8888;

        WAVE_4_8888[1] = -8888;
        WAVE_4_8888[2] = -8888;
        WAVE_4_8888[3] = -8888;
        WAVE_4_8888[4] = -8888;

        type_Wave.put(WAVE_1_TYPE, WAVE_1);
        type_Wave.put(WAVE_2_TYPE, WAVE_2);
        type_Wave.put(WAVE_3_TYPE, WAVE_3);
        type_Wave.put(WAVE_4_TYPE, WAVE_4);
        type_Wave.put(WAVE_1_TYPE_8888, WAVE_1_8888);
        type_Wave.put(WAVE_2_TYPE_8888, WAVE_2_8888);
        type_Wave.put(WAVE_3_TYPE_8888, WAVE_3_8888);
        type_Wave.put(WAVE_4_TYPE_8888, WAVE_4_8888);

        byte2WaveMap_1 = new HashMap<Short, short[]>();
        byte2WaveMap_2 = new HashMap<Short, short[]>();
        byte2WaveMap_1_8888 = new HashMap<Short, short[]>();
        byte2WaveMap_2_8888 = new HashMap<Short, short[]>();

        // preBit starts at 1, standing for the previous byte's stop bit.
        int currentBit,preBit = 1;//当前位和前一位，前一位默认为1
        short[] currentWave = null;
        short[] wave = null;
        int currentWaveType,preWaveType = 1;

        for(short i = 0;i < 256;i++) {
            wave = null;
            preBit = 1;
            preWaveType = 1;
            for(int j = 0;j<10;j++) {
                // Position 0 is the start bit, 9 the stop bit, and 1-8 the data bits.
                if(j == 0) {
                    currentBit = 0;
                }else if(j == 9){
                    currentBit = 1;
                }else {
                    // Extracts bit j-1 of i; i is 0..255, so the remainder is 0 or 1. Example: i=6
                    // (binary 110) gives 0 at j=1 and 1 at j=2 and j=3.
                    currentBit =((i >> (j - 1)) % 2);//获取移位后的位
                }
                // Example for byte 0 in table _1: the start bit 0 differs from preBit 1 after type
                // 1, so it becomes type 4 (flat low); bit 0 is again 0 after type 4, so it becomes
                // type 2 (high then low).
                if(currentBit == preBit){//判断波形类型
                    if(preWaveType == WAVE_1_TYPE || preWaveType == WAVE_3_TYPE){
                        currentWaveType = WAVE_1_TYPE;
                    }else{
                        currentWaveType = WAVE_2_TYPE;
                    }
                }else{
                    if(preWaveType == WAVE_2_TYPE || preWaveType == WAVE_4_TYPE){
                        currentWaveType = WAVE_3_TYPE;
                    }else{
                        currentWaveType = WAVE_4_TYPE;
                    }
                }
                preBit = currentBit;
                preWaveType = currentWaveType;
                currentWave = type_Wave.get(currentWaveType);
                wave = addBuffer(wave,currentWave);
            }
            // Each entry holds 10 segments of 5 samples, 50 in all.
            byte2WaveMap_1.put(i, wave);
        }

        // Same build as above, but the preceding segment is taken to end low (type 2).
        wave = null;
        preBit = 1;
        preWaveType = 2;
        for(short i = 0;i < 256;i++) {
            wave = null;
            preBit = 1;
            preWaveType = 2;
            for(int j = 0;j<10;j++) {
                if(j == 0) {
                    currentBit = 0;
                }else if(j == 9){
                    currentBit = 1;
                }else {
                    currentBit =((i >> (j - 1)) % 2);//获取移位后的位
                }
                if(currentBit == preBit){//判断波形类型
                    if(preWaveType == WAVE_1_TYPE || preWaveType == WAVE_3_TYPE){
                        currentWaveType = WAVE_1_TYPE;
                    }else{
                        currentWaveType = WAVE_2_TYPE;
                    }
                }else{
                    if(preWaveType == WAVE_2_TYPE || preWaveType == WAVE_4_TYPE){
                        currentWaveType = WAVE_3_TYPE;
                    }else{
                        currentWaveType = WAVE_4_TYPE;
                    }
                }
                preBit = currentBit;
                preWaveType = currentWaveType;
                currentWave = type_Wave.get(currentWaveType);
                wave = addBuffer(wave,currentWave);
            }
            byte2WaveMap_2.put(i, wave);
        }

        // Same build for the ±8888 waves, with the preceding segment ending high (type 5).
        wave = null;
        preBit = 1;
        preWaveType = 5;
        for(short i = 0;i < 256;i++) {
            wave = null;
            preBit = 1;
            preWaveType = 5;
            for(int j = 0;j<10;j++) {
                if(j == 0) {
                    currentBit = 0;
                }else if(j == 9){
                    currentBit = 1;
                }else {
                    currentBit =((i >> (j - 1)) % 2);//获取移位后的位
                }
                if(currentBit == preBit){//判断波形类型
                    if(preWaveType == WAVE_1_TYPE_8888 || preWaveType == WAVE_3_TYPE_8888){
                        currentWaveType = WAVE_1_TYPE_8888;
                    }else{
                        currentWaveType = WAVE_2_TYPE_8888;
                    }
                }else{
                    if(preWaveType == WAVE_2_TYPE_8888 || preWaveType == WAVE_4_TYPE_8888){
                        currentWaveType = WAVE_3_TYPE_8888;
                    }else{
                        currentWaveType = WAVE_4_TYPE_8888;
                    }
                }
                preBit = currentBit;
                preWaveType = currentWaveType;
                currentWave = type_Wave.get(currentWaveType);
                wave = addBuffer(wave,currentWave);
            }
            byte2WaveMap_1_8888.put(i, wave);
        }

        // ±8888 build with the preceding segment ending low (type 6).
        wave = null;
        preBit = 1;
        preWaveType = 6;
        for(short i = 0;i < 256;i++) {
            wave = null;
            preBit = 1;
            preWaveType = 6;
            for(int j = 0;j<10;j++) {
                if(j == 0) {
                    currentBit = 0;
                }else if(j == 9){
                    currentBit = 1;
                }else {
                    currentBit =((i >> (j - 1)) % 2);//获取移位后的位
                }
                if(currentBit == preBit){//判断波形类型
                    if(preWaveType == WAVE_1_TYPE_8888 || preWaveType == WAVE_3_TYPE_8888){
                        currentWaveType = WAVE_1_TYPE_8888;
                    }else{
                        currentWaveType = WAVE_2_TYPE_8888;
                    }
                }else{
                    if(preWaveType == WAVE_2_TYPE_8888 || preWaveType == WAVE_4_TYPE_8888){
                        currentWaveType = WAVE_3_TYPE_8888;
                    }else{
                        currentWaveType = WAVE_4_TYPE_8888;
                    }
                }
                preBit = currentBit;
                preWaveType = currentWaveType;
                currentWave = type_Wave.get(currentWaveType);
                wave = addBuffer(wave,currentWave);
            }
            byte2WaveMap_2_8888.put(i, wave);
        }
    }

    /**
     * Returns a new concatenated array when both arguments are set, current itself when pre is
     * null, and null when pre is set but current is null.
     */
    private static short[] addBuffer(short[] pre, short[] current) {
        short[] temp = null;
        if (pre != null && current != null) {
            int preLen = pre.length;
            int curLen = current.length;
            temp = new short[preLen + curLen];
            System.arraycopy(pre, 0, temp, 0, preLen);
            System.arraycopy(current, 0, temp, preLen, curLen);

        }else if(pre == null){
            temp = current;
        }
        return temp;
    }

    /*编码每个字节数据为音频采样点数据*/
    public static short[] encodeBits(short[] dataBuffer,int playBufSize) {
        // The header ends on a positive sample, so the first byte uses a table that assumes a high
        // ending.
        short preBit = 1;//设第一位为1
        short[] resultBuffer = null;
        try {
            if (dataBuffer == null) {
                return null;
            }
            short[] frameBuffer = null;
            short[] currentWave = null;
            // The header is 40 rising segments (200 samples) of repeated low-high pulses.
            Object[] headObjs = new Object[40];//头部40个波形
            if(amplitude == 1){
                for (int headSize = 0; headSize < 40; headSize++){
                    headObjs[headSize] = WAVE_1;
                }
            }else{
                for (int headSize = 0; headSize < 40; headSize++){
                    headObjs[headSize] = WAVE_1_8888;
                }
            }
            frameBuffer = mergeArrays(headObjs);
            for (short i : dataBuffer) {
                short[] tempBuffer = null;
                if(amplitude == 1){
                    // Picks the table whose assumed starting level matches how the previous wave
                    // ended.
                    if(preBit > 0){
                        tempBuffer = byte2WaveMap_1.get(i);
                    }else{
                        tempBuffer = byte2WaveMap_2.get(i);
                    }
                }else{
                    if(preBit > 0){
                        tempBuffer = byte2WaveMap_1_8888.get(i);
                    }else{
                        tempBuffer = byte2WaveMap_2_8888.get(i);
                    }
                }
                if(tempBuffer != null){
                    // Sample 49 is the last of the 50-sample wave; its sign picks the next table.
                    // A value outside 0..255 has no entry, so tempBuffer stays null and preBit is
                    // unchanged.
                    preBit = tempBuffer[49];//获取尾帧最后一个采样点
                }
                frameBuffer = addBuffer(frameBuffer,tempBuffer);
            }
                // A flipping segment that starts from the level the last byte ended on, so the
                // waveform stays continuous.
                if(amplitude == 1){
                    if(preBit > 0){
                        currentWave = type_Wave.get(WAVE_1_TYPE);
                    }else{
                        currentWave = type_Wave.get(WAVE_2_TYPE);
                    }
                }else{
                    if(preBit > 0){
                        currentWave = type_Wave.get(WAVE_1_TYPE_8888);
                    }else{
                        currentWave = type_Wave.get(WAVE_2_TYPE_8888);
                    }
                }
                frameBuffer = addBuffer(frameBuffer,currentWave);//在尾部补充一个后面数据跳变，以确保最后一个字节正常解析
                // Rounds the length up to a multiple of playBufSize. Example: 200 header + 2 bytes
                // × 50 + 5 tail = 305 samples; with playBufSize 2400, num0 is 1, num1 is 2400, and
                // 2095 zeros are appended. A playBufSize of 0 throws ArithmeticException, which is
                // caught and gives null.
                int num0 = (frameBuffer.length+playBufSize-1)/playBufSize;
                int num1 = num0*playBufSize;
                if(num1 > frameBuffer.length){//补零到playBufSize的整数倍
                    short[] tempBuffer = new short[num1-frameBuffer.length];
                    for(int i = 0;i<tempBuffer.length;i++){
                        tempBuffer[i] = 0;
                    }
                    frameBuffer = addBuffer(frameBuffer,tempBuffer);
                }

            resultBuffer = frameBuffer;
        } catch (Exception e) {
            e.printStackTrace();
            resultBuffer = null;
        }
        return resultBuffer;
    }

    /**
     * 合并短数组
     */
    private static short[] mergeArrays(Object[] obj) {
        // Every element must be a short[], or the cast throws.
        short[] newArray = new short[getArraysLength(obj)];
        int i = 0;
        for(Object objs : obj){
            for( short v : (short[])objs){
                newArray[i++] = v;
            }
        }
        return newArray;
    }

    /**
     *获取合并数组length
     */
    private static int getArraysLength(Object[] obj){
        int length = 0;
        // Returns -1 for a null or empty input.
        if((null == obj) || (obj.length <= 0)){
            return -1;
        }else{
            for(Object o : obj){
                length += ((short[])o).length;
            }
            return length;
        }
    }
}
