/*
 * Records microphone audio on a background thread and decodes it into byte values. Each decoded
 * frame goes to the current Handler as a Message with what=2 and a List<Short> in obj.
 * DecodeThread reads 44100 Hz 16-bit mono blocks and, once startFlag is set, passes them to
 * decodeAudioData. That method turns samples into 0/1 points on a queue, waits for a header, turns
 * the spacing between detected edges into bits in listData, and hands each finished frame to
 * parseData. stopDecode ends the read loop and clears pending bits under the same lock that
 * decodeAudioData holds.
 */
package cn.welvimex.tech.api.pcm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AudioDataDecode {
    private final static String TAG = "AudioDataDecode";
    private static  final String sonyC6802 = "C6802";
    private static  final String mi2 = "MI 2";
    /**
     * Read by both the record loop and the decode loop, so clearing it stops both.
     */
    private  static volatile boolean isRecording = false;
    private static AudioDataDecode audioDataDecodeInstatnce;
    /**
     * Replaced on every getAudioDataDecode call, so the most recent caller's Handler receives
     * decoded frames.
     */
    private static Handler handler;
    /**
     * Until this is true, every block read from the microphone is thrown away without decoding.
     */
    public  volatile static boolean startFlag = false;
    /**
     * Points counted since the last detected edge, or since the header search last reset.
     */
    private static int pointCount = 0;
    /**
     * Holds thresholded points across calls; points not yet polled when isRecording turns false
     * stay queued.
     */
    Queue<Integer> queue = new LinkedList<Integer>();//队列
    /**
     * Bits of the frame being collected, one Integer (0 or 1) per bit.
     */
    private List<Integer> listData = new ArrayList<Integer>();
    /**
     * False while searching for the frame start; true while collecting bits.
     */
    private boolean isHead = false;
    int level = 1;//当前电平，1或0

    private int continuousEqualsZero_MI2 = 0;//连续为0的采样点个数
    private int continuousEqualsOne_MI2 = 0;//连续为1的采样点个数
    /**
     * State for findWidthPulse, kept apart from the MI 2 counters above.
     */
    private int continuousEqualsZero = 0;//连续为0的采样点个数
    private int continuousEqualsOne = 0;//连续为1的采样点个数
    long start = 0L;

    private AudioDataDecode(Handler handler){
    }

    /**
     * Lazy singleton without locking; the Handler is stored statically on every call, not only the
     * first.
     */
    public static AudioDataDecode getAudioDataDecode(Handler hand){
        handler = hand;
        if(audioDataDecodeInstatnce == null){
            audioDataDecodeInstatnce = new AudioDataDecode(handler);
        }
        return audioDataDecodeInstatnce;
    }

    /**
     * Each call starts another DecodeThread with its own AudioRecord.
     */
    public void startDecode(){
        isRecording = true;
        new DecodeThread().start();
    }

    public boolean getRecordState(){
        return isRecording;
    }

    /**
     * The thread sees the flag only after its current blocking read returns, then stops and
     * releases the recorder; clearing under the instance lock cannot overlap a running
     * decodeAudioData.
     */
    public void stopDecode(){
        isRecording = false;
        synchronized (this) {
            listData.clear();
        }
    }

    //录音并解码的线程
    class DecodeThread extends Thread {
        public void run() {

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            try{
                // The value returned here is used directly as the short count for both the buffer
                // and each read.
                int miniBufferSize = AudioRecord.getMinBufferSize(441 *100,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                AudioRecord audioRecord=new AudioRecord(AudioSource.MIC,441 * 100,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,miniBufferSize);
                //判断一下录音机的状态，以便开启录音
                if(audioRecord.getState()==AudioRecord.STATE_INITIALIZED){
                    audioRecord.startRecording();
                }else{
                    audioRecord.release();
                    return;
                }
                //开始读取采样数据并解析
                short[] buffer = new short[miniBufferSize];
                int readSize = 0;
                while (isRecording == true) {
                    // A negative readSize (an error code) makes decodeAudioData add no points.
                    readSize = audioRecord.read(buffer, 0, miniBufferSize);
                    if (startFlag == true) {//发送数据完毕后才开始解析
                        decodeAudioData(buffer , readSize);
                    }
                }
                audioRecord.stop();
                audioRecord.release();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析声音捕获的数据
     * 1.将采样点按阈值转化为0或1并存入队列
     * 2.查找头标，将脉冲宽度转换为位数据，一帧结束后解析出字节数据
     *
     * @param buffer
     */
    private synchronized void decodeAudioData(short[] buffer, int readSize){
        // Processes the new block and then drains the whole queue, so a frame may span several
        // read blocks.
        int i=0,index=0,point;
        try{
            for (i = 0; i < readSize; i++) {
                // Negative half-waves and near-silence both become 0; only samples of 100 or more
                // become 1.
                if (buffer[i] < 100) {// 判定波形
                    point = 0;
                } else {
                    point = 1;
                }
                queue.offer(point);// 将所有数据存入到队列
            }

            while(isRecording){//循环解析声音采样的数据并转换成二进制数
                // Past 51200 bits the partial frame is dropped and the header search starts over.
                if(listData.size()>51200){
                    listData.clear();
                    isHead = false;
                    pointCount = 0;
                    Log.i(TAG,"listData will out of bounds,clear it!");
                }
                if(queue == null || queue.size() ==0){//队列为空跳出循环
                    break;
                }
                point = queue.poll();//获取队列的头部元素
                if(isHead){//表示找到波头
                    pointCount++;
                  boolean head;
                    // Device model "MI 2" uses the alternate edge detector; every other model uses
                    // findWidthPulse.
                    if (mi2.equalsIgnoreCase(Build.MODEL))
                        head = findWidthPulse_MI2(point);
                    else
                        head = findWidthPulse(point);

                    if(head){
                        // One bit spans about 10 recorded points (5-sample segments played at
                        // 22050 Hz, recorded at 44100 Hz). The width is split into
                        // round(pointCount/10)-1 copies of the old level plus one bit of the new
                        // level. Example: pointCount 31 gives index 2, so two old-level bits and
                        // then one new-level bit; pointCount 10 gives index 0 and adds only the
                        // new level.
                        index = (int) Math.round(pointCount/10.0) - 1 ;
                        for(int j = index;j>0;j--){
                            listData.add(level);
                        }
                        pointCount = 0;
                        level = level ^ 1;
                        listData.add(level);
                    }
                    // 300 points (about 30 bits) with no edge end the frame: 10 more bits of the
                    // current level are appended, level and head state reset, and widePlusLevel
                    // set to 0 for the next frame.
                    if(pointCount >= 300){//超过300找不到另外一个头了
                        for(i=0;i<10;i++){
                            listData.add(level);
                        }
                        pointCount = 0;
                        level = 1;
                        isHead = false;
                        parseData(listData);//解析数据
                        listData.clear();
                        widePlusLevel = 0;
                    }
                }else{//一直找到头部
                    pointCount++;
                    if(mi2.equalsIgnoreCase(Build.MODEL))
                        isHead = findWidthPulse_MI2(point);
                    else
                        isHead = findWidthPulse(point);

                    if(isHead){
                        // An edge counts as the frame start only after at least 400 points with no
                        // detected edge. Any earlier edge, such as those fired every 8 points
                        // during a long run of equal points, resets the count and the search
                        // continues.
                        if(pointCount < 400){//发现找到的头比较前面，属于误判
                            isHead = false;
                        }else{
                            // The frame opens with a 0 bit, matching the start bit that parseData
                            // looks for.
                            listData.add(0);
                            level = 0;
                        }
                        pointCount = 0;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts at 2 so the first transition of either kind can fire; decodeAudioData sets it to 0
     * after each frame.
     */
    int widePlusLevel = 2;//上一个头标的电平，1表示前面为1，0表示前面为0，2表示初始状态
    //查找头标(兼容MI 2的解码)
    private boolean findWidthPulse_MI2(int point){
        boolean isHead = false;
        if (continuousEqualsOne_MI2 >= 7 ) {//连续7个以上的1
            if (point == 0) {
                if (widePlusLevel == 1) {
                    // On a transition that does not fire, part of the old run (count minus 6)
                    // carries into the new run's count.
                    continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 6;
                    continuousEqualsOne_MI2 = 0;
                } else {
                    if(continuousEqualsOne_MI2 <= 10){
                        // On a firing transition the new count starts at count minus 10, which is
                        // negative for runs under 10, so the next run needs extra points to reach
                        // 7.
                        continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 10;
                    }else{
                        continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 10;
                    }

                    continuousEqualsOne_MI2 = 0;
                    widePlusLevel = 1;
                    isHead = true;
                }
            }
        }
        if (continuousEqualsZero_MI2 >= 7 ) {//连续7个以上的0
            if (point == 1) {
                if (widePlusLevel == 0) {
                    continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 6;
                    continuousEqualsZero_MI2 = 0;

                } else {
                    if(continuousEqualsZero_MI2 <= 10){
                        continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 10;
                    }else{
                        continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 10;
                    }

                    continuousEqualsZero_MI2 = 0;
                    widePlusLevel = 0;
                    isHead = true;
                }
            }
        }

        switch(point){
            case 0:
                continuousEqualsZero_MI2++;
                // A run longer than 15 points restarts its count at 0.
                if(continuousEqualsZero_MI2 > 15){
                    continuousEqualsZero_MI2 = 0;
                }
                continuousEqualsOne_MI2 = 0;
                break;
            case 1:
                continuousEqualsZero_MI2 = 0;
                continuousEqualsOne_MI2++;
                if(continuousEqualsOne_MI2 > 15){
                    continuousEqualsOne_MI2 = 0;
                }
                break;
            default:
                break;
        }
        return isHead;
    }

    //查找头标
    private boolean findWidthPulse(int point){
        boolean isHead = false;
        if(continuousEqualsOne >= 8 || continuousEqualsZero >= 8){
            continuousEqualsOne = 0;
            continuousEqualsZero = 0;
            isHead = true;
        }
        switch(point){
            case 0:
                continuousEqualsZero ++;
                continuousEqualsOne = 0;
                break;
            case 1:
                continuousEqualsZero = 0;
                continuousEqualsOne++;
                break;
            default:
                break;
        }
        return isHead;
    }

    //开始解析出16进制数据
    private void parseData(List<Integer> frameList){
        // Scans the frame for 10-bit groups and sends whatever bytes it finds; the list may be
        // empty.
        try{
            // 根据帧内数据，解析出所有字节
            List<Short> dataList = new ArrayList<Short>();
            int i = 0, j = 0, k = 0, site = 0;
            String bit = null, end = null;
            int value = 0;

            // 解析一帧数据
            while (i < frameList.size() - 9) {
                bit = String.valueOf(frameList.get(i));
                end = String.valueOf(frameList.get(i + 9));

                // A group needs a 0 start bit at i and a 1 stop bit at i+9.
                if (bit.equals("0") && end.equals("1")) {
                    site = i;

                    // 将字节位数据转换成字节数并添加到列表中
                    i = i + 10;
                    if (site + 9 < frameList.size()) {
                        value = 0;

                        k = site + 1;
                        // Data bits are least significant first: frameList[site+1] is bit 0 and
                        // site+8 is bit 7. Example: bits 1,1,0,0,0,0,0,0 give 3.
                        for (j = 7; j >= 0; j--) {
                            value = (value << 1) | frameList.get(k + j);
                        }

                        dataList.add((short) value);

                    }
                } else {
                    i = i + 1;
                }

            }
            Message m = new Message();
            m.what = 2;
            m.obj = dataList ;
            handler.sendMessage(m);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // 将字符串写入到文件中
    public static void writeFileSdcard(String fileName, String message, boolean flag) {
        try {
            // A true flag appends instead of overwriting; bytes use the platform default charset,
            // and any failure is printed rather than thrown.
            FileOutputStream fout = new FileOutputStream(fileName, flag);
            try {
                byte[] bytes = message.getBytes();
                fout.write(bytes);
            } finally {
                fout.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
