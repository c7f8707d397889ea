package cn.welvimex.tech.api.constant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/**
 * Every command frame that DeviceImpl sends to the audio card reader ends in a CRC-16 (polynomial 0x1021, start 0,
 * high byte first), and CardInfoController drops a reply whose trailer does not match getCRC16 of its data.
 */
public class ReaderFrameCrcTest {

    @Test
    public void frameCarriesCrc16HighByteFirstAndReceiverRecomputesIt() {
        short[] data = new short[9];
        for (int i = 0; i < 9; i++) {
            data[i] = (short) ('1' + i); // "123456789": its CRC-16/XMODEM is 0x31C3
        }
        short[] frame = CRCUtil.connectOrderCRC(data);
        assertArrayEquals(new short[] {0x31, 0xC3}, Arrays.copyOfRange(frame, 9, 11));
        assertArrayEquals(data, Arrays.copyOfRange(frame, 0, 9));

        short[] corrupted = data.clone();
        corrupted[4] ^= 0x01;
        assertFalse(Arrays.equals(CRCUtil.getCRC16(corrupted), Arrays.copyOfRange(frame, 9, 11)));
    }
}
