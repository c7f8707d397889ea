/*
 * Plays encoded packets through one shared streaming AudioTrack at 22050 Hz mono 16-bit, then sets
 * AudioDataDecode.startFlag so the recorder begins decoding.
 */
package cn.welvimex.tech.api.pcm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioDataSend {
    private static final int SAMPLERATEINHZ = 441 * 50;

    int playBufSize = 0;
    /**
     * Used both as the track's buffer size and as the padding unit passed to encodeBits.
     */
    static int selfSize= 0;
    static {
        selfSize = AudioTrack.getMinBufferSize(SAMPLERATEINHZ,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if(selfSize < 2400){//缓冲区较小时适当增大
            selfSize += 100;
        }
    }
    /**
     * Created once at class load and shared by every instance.
     */
    public final static AudioTrack audioTrack = new AudioTrack(
            AudioManager.STREAM_MUSIC,
            SAMPLERATEINHZ,
            AudioFormat.CHANNEL_CONFIGURATION_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            selfSize,
            AudioTrack.MODE_STREAM);

    public void sendPacketData(short[] dataBuffer) {
        try {
            short[] buffer = AudioDataEncode.encodeBits(dataBuffer,selfSize);
            if (buffer != null) {
                playBufSize = buffer.length;
                // State 1 is STATE_INITIALIZED; otherwise nothing is written and startFlag is left
                // alone.
                if (audioTrack != null &&audioTrack.getState() == 1) {
                    for (int offset = 0; offset < buffer.length;){
                        // write returns the count written or a negative error code; play is called
                        // after each positive write, and an error ends the loop.
                        int writelen = audioTrack.write(buffer, offset, playBufSize - offset);
                        if(writelen > 0){
                            audioTrack.play();
                        }
                        offset += writelen;
                        if(writelen < 0){
                            break;
                        }
                    }
                    AudioDataDecode.startFlag = true;//发送完数据设置为true
                }
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
