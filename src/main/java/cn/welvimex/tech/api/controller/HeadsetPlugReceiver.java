/*
 * Listens for headset plug changes and runs the audio-jack link to a card device. On plug-in it
 * resets shared counters and, if not yet linked, starts a timer that repeats a handshake request
 * with a chosen signal amplitude. On unplug it stops recording and clears the shared
 * GlobalConstant flags. Replies recorded by CardInfoController come back through the handler,
 * where a six-short header is CRC-checked before cic.handleMsg sees it. When the handshake ends,
 * the timer starts a SendMsgQueue thread to drain queued instructions and saves a successful
 * amplitude in preferences.
 */
package cn.welvimex.tech.api.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.Utils;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;
import cn.welvimex.tech.api.pcm.AudioDataDecode;
import cn.welvimex.tech.api.pcm.AudioDataEncode;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HeadsetPlugReceiver extends BroadcastReceiver{

    private CardInfoController cic;
    private Context context;
    private int connectTimes;

    /**
     * One Timer serves every connect attempt; each plug-in schedules a new task on it.
     */
    private Timer timer = new Timer();
    private Thread sendThread;
    private SendMsgQueue sendMsgQueue;

    private SharedPreferences spf;
    private final static String PREFERENCES_NAME = "amplitude";

    private static final int lowAmplitude = 0;
    private static final int highAmplitude = 1;
    /**
     * Build.MODEL values with a known working amplitude; a listed model skips both the saved
     * preference and the low-then-high trial in connectDevices.
     */
    private static Map<String, Integer> phone2Amplitude = new HashMap<>();

    static{
        phone2Amplitude.put("GT-I9103", lowAmplitude);
        phone2Amplitude.put("GT-I9000", lowAmplitude);
        phone2Amplitude.put("GT-S5830", lowAmplitude);
        phone2Amplitude.put("HTC A510c", lowAmplitude);
        phone2Amplitude.put("HTC Desire S", lowAmplitude);
        phone2Amplitude.put("HTC ONE X", lowAmplitude);
        phone2Amplitude.put("XT928", lowAmplitude);
        phone2Amplitude.put("MI-ONE C1", lowAmplitude);
        phone2Amplitude.put("MI 1S", lowAmplitude);

        phone2Amplitude.put("MI 2S",highAmplitude);
        phone2Amplitude.put("HUAWEI C8812",highAmplitude);
        phone2Amplitude.put("U9200",highAmplitude);

        phone2Amplitude.put("HUAWEI U9508",lowAmplitude);
    }

    public HeadsetPlugReceiver(Context context) {
        this.context = context;
        // handler is a field initializer, so it is already built when the constructor body passes
        // it here, even though it is declared further down.
        this.cic = new CardInfoController(handler);
        this.sendMsgQueue = new SendMsgQueue(context);
        this.spf = context.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A "state" of 0 is handled as unplugged and 1 as plugged; any other value, or a missing
        // extra, is ignored.
        if (intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                outofHeadset();
            }
            else if(intent.getIntExtra("state", 0) == 1) {
                inHeadset();
            }
        }
    }

    /**
     * what -1 reports a failed handshake to the headset-state listener, and what 2 carries a
     * List<Short> reply.
     */
    private Handler handler  = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case -1:
                    DeviceImpl.headSetStateListener.getHeadSetState(-1);
                    break;
                case 2:

                    List<Short> listDatas = (List<Short>) msg.obj;
                    // Six shorts are the minimum, four header words plus two CRC words, so shorter
                    // replies are dropped.
                    if(null != listDatas && listDatas.size() >= 6){
                        handleResponseData(listDatas);
                    }
                    break;
                default:
                    break;
            }
        }


        private void handleResponseData(List<Short> listDatas) {

            short[] responseData = new short[listDatas.size()];

            for(int i = 0; i < listDatas.size(); i++){
                responseData[i] = listDatas.get(i).shortValue();
            }

            short [] headData = new short[4];
            for(int i = 0 ; i< 4 ; i++){

                headData[i] = responseData[i];
            }

            // Shorts 4 and 5 must equal the CRC16 of shorts 0 to 3; on a mismatch the reply is
            // dropped without notice.
            int headCrc0 = responseData[4];
            int headCrc1 = responseData[5];

            short[] headCRC = CRCUtil.getCRC16(headData);

            if(headCrc0 == headCRC[0] && headCrc1 == headCRC[1]){
                cic.handleMsg(responseData);
            }
        }
    };

    private void inHeadset() {

        // Instructions left from an earlier plug-in are discarded so they are not sent over the
        // new link.
        SendMsgQueue.queue.clear();

        DeviceImpl.headSetStateListener.getHeadSetState(0);

        GlobalConstant.hasHeadSet = true;
        // Packet counters restart at zero on every plug-in, matching the reset done on unplug.
        GlobalConstant.currentPacketSeq = 0;
        OrderConstant.PACKET_SEQUENCE = 0;

        Utils.setMaxVolume(context);

        // An existing link skips the handshake, and the SendMsgQueue thread is only started from
        // the connect timer.
        if (!GlobalConstant.isConnected) {
            connectDevices();
        }
    }

    private void outofHeadset() {

        DeviceImpl.headSetStateListener.getHeadSetState(1);

        if(cic.getRecordState()){
            cic.stopRecording();
        }

        GlobalConstant.currentPacketSeq = 0;
        OrderConstant.PACKET_SEQUENCE = 0;
        GlobalConstant.checkCustomerPassed = false;
        // Clearing hasHeadSet ends the SendMsgQueue.run loop and sends a running connect task to
        // its stop branch.
        GlobalConstant.isConnected = false;
        GlobalConstant.hasHeadSet = false;
        AudioDataDecode.startFlag = false;

        GlobalConstant.isUpgrading = false;

    }

    private void connectDevices() {

        if(!cic.getRecordState()){
            cic.startRecording();
        }

        short[] requestOrderBuffer = OrderConstant.requestOrder((short) 1);
        // Attempts repeat at the request's reply wait minus 700 ms, so that wait must exceed 700
        // ms, because Timer.schedule rejects a non-positive period.
        long period = OrderConstant.reTransportTime(requestOrderBuffer) - 700 ;

        connectTimes = 0;

        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                if(GlobalConstant.hasHeadSet && !GlobalConstant.isConnected){

                    // The amplitude is taken from the listed model first, then the saved value,
                    // then the try count. With nothing saved, runs with connectTimes 0 to 6 use
                    // low amplitude and runs 7 to 9 use high, giving seven low tries followed by
                    // three high.
                    if(phone2Amplitude != null  && !phone2Amplitude.isEmpty() && phone2Amplitude.containsKey(android.os.Build.MODEL)){
                        AudioDataEncode.amplitude = phone2Amplitude.get(android.os.Build.MODEL);
                        System.out.println("-----MODEL------------>"+ Build.MODEL);
                    }else{
                        String amplitude = spf.getString("amplitude","");
                        if(null != amplitude && !amplitude.equals("")){
                            AudioDataEncode.amplitude = Integer.valueOf(amplitude);
                        }
                        else if(connectTimes < 7){
                            AudioDataEncode.amplitude = lowAmplitude;
                        }else{
                            AudioDataEncode.amplitude = highAmplitude;
                        }
                    }

                    connectTimes++;

                    // The tenth run stops recording, cancels this task and posts what -1, which
                    // the handler reports as state -1.
                    if(connectTimes >= 10){

                        if(cic.getRecordState()){
                            cic.stopRecording();
                        }

                        cancel();
                        Message message = new Message();
                        message.what = -1;
                        handler.sendMessage(message);
                        connectTimes = 0;
                    }

                    cic.sendInstruction(OrderConstant.requestOrder((short) 1));
                    GlobalConstant.exceptedInstruction = 129;

                }else{

                    // Reached when the headset is gone or the link is up; with no headset, the new
                    // thread's loop exits at once.
                    sendThread = new Thread(sendMsgQueue);
                    sendThread.start();

                    // Once connected, the amplitude in use is saved so the next handshake on an
                    // unlisted model starts with it.
                    if(GlobalConstant.isConnected){
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("amplitude",String.valueOf(AudioDataEncode.amplitude));
                        editor.commit();
                    }

                    cancel();
                }
            }

        }, 0, period);
    }

    public static void writeFileSdcard(String tempFile,String message, boolean append){
        // Writes the string's bytes in the platform default charset, appending or truncating as
        // the flag says; any I/O error is printed and swallowed.
        try (FileOutputStream fout = new FileOutputStream(tempFile, append)) {

            byte [] bytes = message.getBytes();

            fout.write(bytes);

            fout.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
