/*
 * Builds the request packets sent to a device and holds the request, response and status codes
 * those packets and their replies use. Each builder first calls outOfFF to clamp the shared
 * PACKET_SEQUENCE to four bits. It then passes a four-element header (start tag, sequence, command
 * code, data length) through CRCUtil.connectOrderCRC. Builders with a payload pass the payload
 * through the same call and join the two results with a connectArray helper. Four builders split a
 * long payload length, putting its high part in the upper nibble of the sequence element, and
 * reTransportTime derives a resend delay from a packet's length.
 */
package cn.welvimex.tech.api.constant;

/**
 * 发送指令时需要的常量
 */
public class OrderConstant {

    /**
     * This is the first element of every packet built below. It is not final, so changing it
     * alters all later packets.
     */
    public static short PAKG_START_TAG = (short) 0xFE; //包头
    /**
     * This is the second header element of every packet. It is volatile, so a write from one
     * thread is visible to others, and each builder masks it to 0..15 through outOfFF before
     * reading it.
     */
    public volatile static short PACKET_SEQUENCE = 0;//包序号
    public static short PACKET_INDEX = 0;//包索引

    /**
     * 打开设备失败
     */
    public final static short FAIL_STATUS = 0x01;
    /**
     * 打开设备成功
     */
    public final static short SUCCESS_STATUS = 0x00;
    public final static short TIMEOUT_STATUS = 0x02;
    public final static short IDLE_STATUS = 0x02;
    public final static short SHOW_ORDER = 0x03;
    public final static short WAIT_SWIPE = 0x04;
    public final static short WAIT_ENTER_PWD = 0x05;
    public final static short CANCEL_STATUS = 0x06;
    public final static short ENTER_PWD_COMPLETE = 0x06;//PIN输入完毕
    public final static short FACTORY_KEY_MISS = 0x07;//密钥丢失
    public final static short OVER_RANGE = 0x03;
    public final static short ERROR_STATUS = 0x0E;//上送数据错误
    public final static short LOCK_STATUS = 0x11;//PIN已锁定
    public final static short KEY_LOST = 0x5;
    public final static short KEY_NOT_EXIST=0x0;
    public final static short KEY_EXIST=0x1;
    public final static short DEVICE_NOT_ACTIVE=15;
    /**
     * 打开设备(DEVICE)连接成功
     */
    public final static short REQ_CONNECT = 0x01;
    public final static short REQ_LIB_VERSION = 0x02;
    public final static short REQ_GENERATE_SERIAL = 0x07;
    public final static short REQ_DEVICE_SERIAL = 0x08;
    public final static short REQ_QUERY_VERSION = 0x14;
    public final static short REQ_QUERY_ORDER_AMOUNT = 0x15; // 查询订单金额
    public final static short REQ_QUERY_ACTIVE_STATE = 0x7b; // 查询激活状态
    public final static short QUERY_ORDER_ID_REQ = 0x16; // 查询订单号
    public final static short REQ_SET_TIMEOUT = 0x17;
    public final static short REQ_GETPIN_LEN = 0x79;
    public final static short REQ_SETPIN_LEN = 0x78;
    public final static short REQ_UPGRADE_FILE = 0x7e; // 升级
    /**
     * 返回设备连接成功
     */
    public final static short RESP_CONNECT = 0x81;
    public final static short RESP_LIB_VERSION = 0x82;
    public final static short RESP_GENERATE_SERIAL = 0x87;
    public final static short RESP_DEVICE_SERIAL = 0x88;
    public final static short RESP_QUERY_VERSION = 0x94;
    public final static short RESP_QUERY_ORDER_AMOUNT = 0x95; // 查询订单金额
    public final static short RESP_SET_TIMEOUT = 0x97;
    public final static short RESP_SETPIN_LEN = 0xf8;
    public final static short RESP_GETPIN_LEN = 0xf9;
    public final static short RESP_UPGRADE_FILE = 0xfe; // 升级
    public final static short RESP_UPGRADE_KERNEL = 0xff; // 升级kernel
    public final static short RESP_QUERY_ACTIVE_STATE = (short) 0xfb; // 查询返回激活状态

    public final static short CONSUME_REQ = 0x19;//EMV 消费
    public final static short CALC_MAC_MODE1_REQ = 0x2e;//开始算MAC PBOC
    public final static short QUEYR_KVC_REQ = 0x10;//查询密钥KVC
    public final static short RESET_DEVICE_REQ = 0x0c;//重置设备
    public final static short RESET_MAGRCARD_REQ = 0x1a;//重置磁条卡
    public final static short CARD_NO_REQ = 0x06;//卡号请求
    public final static short TRACK_DATA_REQ = 0x0b;//磁道数据请求
    public final static short QUERY_STATE_REQ = 0x0a;//查询设备状态
    public final static short RESET_MAC_MODE1_REQ = 0x2d;//复位pboc mac
    public final static short MASTER_KEY_DOWN_REQ = 0x0012;//主密钥注入
    public final static short KEY_DOWN_REQ = 0x0e;//密钥注入
    public final static short READ_DATA=35;//读敏感数据
    public final static short WRITE_DATA=34;//写敏感数据
    public final static short WRITE_CONFIGS=37;//写非敏感数据
    public final static short READ_CONFIGS=38;//读非敏感数据
    public final static short ENC_MASTER_KEY=36;//加密主密钥
    public final static short CMD_CLEAR_KEYS = 0x11;
    /**
     * 145 is 0x91, which is CMD_CLEAR_KEYS 0x11 with 0x80 set.
     */
    public final static short RESP_CMD_CLEAR_KEYS = 145;
    public final static short KEY_DOWN_RESP = 0x008e;
    public final static short MASTER_KEY_DOWN_RESP = (short) 0x0092;//主密钥注入响应包
    public final static short RESP_ENC_MASTER_KEY = (short) 0xA4;//加密主密钥注入响应
    /**
     * The decimal responses here follow the same 0x80 rule. 162 is 0xA2 for WRITE_DATA 34 (0x22),
     * and 163, 165 and 166 answer READ_DATA 35, WRITE_CONFIGS 37 and READ_CONFIGS 38.
     */
    public final static short RESP_WRITE_DATA=162;
    public final static short RESP_READ_DATA=163;
    public final static short RESP_WRITE_CONFIGS=165;
    public final static short RESP_READ_CONFIGS=166;
    public final static short CALC_MAC_MODE1_RESP = (short) 0xAE;//返回pboc  Mac
    public final static short RESET_MAC_MODE1_RESP = (short) 0xAD;//复位pboc  Mac
    public final static short QUERY_STATE_RESP = (short) 0x8A;
    public final static short QUERY_KVC_RESP = (short) 0x90;
    public final static short RESET_DEVICE_RESP = (short) 0x8c;
    public final static short TRACK_DATA_RESP = (short) 0x8b;
    public final static short RESET_MAGRCARD_RESP = (short) 0x9a;
    public final static short CONSUME_RESP = (short) 0x99;
    public final static short CARD_NO_RESP = (short) 0x86;
    public final static short QUERY_ORDER_ID_RESP = (short) 0x96; // 查询订单号
    public final static short RESP_QUERY_KEY = (short) 0x8F;
    /**
     * These 0x9D to 0xA0 responses pair with the CMD_* codes 0x1D to 0x20 below by the same 0x80
     * rule.
     */
    public final static short RESP_CMD_GET_PINBLOCK=0x9D;
    public final static short RESP_CMD_GET_TRACK2=0x9E;
    public final static short RESP_CMD_CLEAR_TRACK2=0x9F;
    public final static short RESP_CMD_GET_MAC=0xA0;
    public final static short CMD_GET_PINBLOCK=0x1D;
    public final static short CMD_GET_TRACK2=0x1E;
    public final static short CMD_CLEAR_TRACK2=0x1F;
    public final static short CMD_GET_MAC=0x20;
    /**
     * 执行结果
     */
    public final static short FINAL_STATUS_FAIL = 0x00;
    public final static short FINAL_STATUS_SUCCESS = 0x01;
    /**
     * 固件运行的状态
     */
    public final static short IN_BOOT = 0x00; //boot 状态(kernel 固件升级状态)
    public final static short IN_KERNEL = 0x01;//kernel 状态(App 应用开发状态)
    /**
     * This is not final, unlike the other request codes, so it cannot serve as a switch case
     * label; reqUpgradeKernel reads its value at call time.
     */
    public static short REQ_UPGRADE_KERNEL = (short) 0x7f; // 升级kernel


    /**
     * Only reTransportTime reads this, as the divisor in its delay formula.
     */
    private static int BPS = 4410;

    /**
     * 生成命令包: Packet STX Sequence Command Length Data CRC
     * -- Sequence:包序号（四位有效值取值范围:0～F）
     * -- Command:命令号
     *
     * @param orderType 指令
     * @return short[]，不支持的指令返回 null
     */
    public static short[] requestOrder(short orderType) {
        short[] orderReq = null;
        // This runs before the switch, so the sequence is masked even when an unsupported code
        // makes the method return null.
        outOfFF();
        // Only REQ_CONNECT and REQ_DEVICE_SERIAL are matched, and both build a header-only packet
        // with length 0; any other code leaves orderReq null.
        switch (orderType) {
            case REQ_CONNECT:
                orderReq = CRCUtil.connectOrderCRC(
                        new short[]{PAKG_START_TAG, PACKET_SEQUENCE, REQ_CONNECT, 0});
                break;
            case REQ_DEVICE_SERIAL:
                orderReq = CRCUtil.connectOrderCRC(
                        new short[]{PAKG_START_TAG, PACKET_SEQUENCE, REQ_DEVICE_SERIAL, 0});
                break;
        }

        return orderReq;
    }

    /**
     * 查询库版本
     * @return short[]
     */
    public static short[] reqGetLibVersion() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, REQ_LIB_VERSION, 0});
    }

    public static short[] requestSetTimeOut(short[] timeOut) {
        outOfFF();
        // The count of timeout values becomes the header's length element. A null array fails here
        // with NullPointerException, as does a null payload in every builder that reads .length.
        short dataLen = (short) timeOut.length;
        short[] head = CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_SET_TIMEOUT, dataLen});
        return Utils.connectArray(head, CRCUtil.connectOrderCRC(timeOut));
    }

    /**
     * 查询设备版本
     *
     * @return short[]
     */
    public static short[] queryDeviceVersion() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, REQ_QUERY_VERSION, 0});
    }

    private static void outOfFF() {

        // Keeps only the low four bits and writes them back to the shared field: 0x13 becomes 0x03
        // and 0x0F stays 0x0F. This keeps the value in the 0 to F range the packet doc gives and
        // frees the upper nibble for the length bits that reqUpgradeN38, writeData, writeConfigs
        // and calcMacMode1REQ add.
        PACKET_SEQUENCE = (short) (PACKET_SEQUENCE & (short) 0x0F);

    }

    /**
     * 升级kernel命令
     *
     * @param fileBytes Upgrade kernel files
     * @return short[]
     */
    public static short[] reqUpgradeKernel(short[] fileBytes) {

        outOfFF();
        // The payload length goes whole into the fourth header element, without the nibble split
        // reqUpgradeN38 uses.
        short[] comHeader = CRCUtil.connectOrderCRC(
                new short[]{PAKG_START_TAG, PACKET_SEQUENCE,
                            REQ_UPGRADE_KERNEL, (short) (fileBytes.length)});

        return Utils.connectArray(comHeader, CRCUtil.connectOrderCRC(fileBytes));
    }

    /**
     * 升级命令，数据长度的高位放在包序号的高四位
     *
     * @param data 升级数据
     * @return short[]
     */
    public static short[] reqUpgradeN38(short[] data) {
        outOfFF();

        // The length is split into a high part carried in the sequence's upper nibble and a low
        // byte carried in the length element. For example, 300 elements with sequence 3 give high
        // 1, seq 0x13 and last 44 (300 - 256).
        int l = data.length;
        // The high part must be at most 15 to stay inside the nibble, so lengths up to 4095 fit
        // the split.
        short high = (short) (l / 0x100);
        short seq = (short) (PACKET_SEQUENCE + (high << 4));
        short last = (short) (l % 0x100);
        short[] head = CRCUtil.connectOrderCRC(new short[]{
                PAKG_START_TAG, seq, REQ_UPGRADE_FILE,last});
        return Utils.connectArray(head, CRCUtil.connectOrderCRC(data));
    }

    /**
     *
     * 重新发送时间
     * @param orders 发送的指令
     * @return 时长 毫秒
     */
    public static long reTransportTime(short[] orders){
        if(orders!=null){
            // The arithmetic is integer. For 100 elements it gives (612 * 10000) / 4410 = 1387,
            // plus 400, so 1787 ms.
            long time = (512 + orders.length) * 10 * 1000 / BPS + 400;
            return time;
        }
        // A null packet gets a fixed 500 ms.
        return 500L;
    }

    /**清除密钥*/
    public static short[] clearKeysCmd() {
        outOfFF();
        // The fixed length 2 matches the two-element payload {1, 1} built on the next line, so the
        // two must change together.
        short[] head = CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, CMD_CLEAR_KEYS,2});
        short[] data=CRCUtil.connectOrderCRC(new short[]{1, 1});

        return ToolsUtil.connectArray(head, data);
    }

    /**主密钥注入*/
    public static short[] injectMasterKey(short keyIndex, short[] keys) {
        outOfFF();

        // The payload is a 1, the key index, then the key values. With keyIndex 0 and 16 key
        // values, key_data has 18 elements and the header length is 18.
        short[] key_data = Utils.connectArray(new short[]{1, keyIndex}, keys);
        short[] head = CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE,
                MASTER_KEY_DOWN_REQ, (short) (key_data.length)});

        return Utils.connectArray(head, CRCUtil.connectOrderCRC(key_data));
    }

    public static short[] keyDownloadREQ(short[] operate_param) {
        outOfFF();
        // The caller's parameter array is sent unchanged as the payload, and its length goes in
        // the header.
        short[] comHeader = CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE,
                KEY_DOWN_REQ, (short) (operate_param.length)});
        return Utils.connectArray(comHeader, CRCUtil.connectOrderCRC(operate_param));
    }



    //////////////////////EMV///////////////////////////////////////////////////////////////////

    public static short[] consumeREQ(short[] operate_param) {
        outOfFF();
        // The EMV consume request follows the same header-plus-payload pattern, with the length
        // taken from operate_param.
        short[] comHeader = CRCUtil.connectOrderCRC(
                new short[]{PAKG_START_TAG, PACKET_SEQUENCE,
                            CONSUME_REQ, (short) (operate_param.length)});
        return Utils.connectArray(comHeader, CRCUtil.connectOrderCRC(operate_param));
    }

    public static short[] resetDeviceREQ() {
        outOfFF();

        // Header-only requests such as this one and several below carry length 0 and have no
        // payload part, so the whole packet is one connectOrderCRC call.
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, RESET_DEVICE_REQ, 0});
    }

    public static short[] deviceStateREQ() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, QUERY_STATE_REQ, 0});
    }

    public static short[] trackDataREQ() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, TRACK_DATA_REQ, 0});
    }


    public static short[] resetMageCardREQ() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, RESET_MAGRCARD_REQ, 0});
    }

    public static short[] cardNOREQ() {
        outOfFF();

        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, CARD_NO_REQ, 0});
    }

    public static short[] queryOrderAmount() {
        outOfFF();

        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, REQ_QUERY_ORDER_AMOUNT, 0});
    }

    public static short[] queryOrderId() {
        outOfFF();

        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, QUERY_ORDER_ID_REQ, 0});
    }

    public static short[] queryKeyIsExist(short[] operate_param) {
        outOfFF();

        // REQ_QUERY_KEY is declared further down; as a compile-time constant, its place in the
        // class does not affect this use.
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_QUERY_KEY, (short) (operate_param.length)}), CRCUtil.connectOrderCRC(operate_param));
    }

    public static short[] requestQueryKvc(short[] operate_param) {
        outOfFF();

        short[] comHeader = CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE,
                QUEYR_KVC_REQ, (short) (operate_param.length)});
        return Utils.connectArray(comHeader, CRCUtil.connectOrderCRC(operate_param));
    }

    public static short[] setPinLen(short[] len) {
        outOfFF();
        // The count of PIN length values goes in the header, and the values themselves form the
        // payload.
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_SETPIN_LEN, (short) (len.length)}), CRCUtil.connectOrderCRC(len));
    }

    public static short[] getPinLen() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, REQ_GETPIN_LEN, 0});
    }
    public static short[] queryDeviceActive() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, REQ_QUERY_ACTIVE_STATE, 0});
    }

    /**
     * 0x0f pairs with RESP_QUERY_KEY 0x8F by the 0x80 rule.
     */
    public final static short REQ_QUERY_KEY = 0x000f;//查询密钥
    /**
     * 生成序列号命令
     *
     * @param response 序列号数据
     * @return short[]
     */
    public static short[] requestGenerateSerail(short[] response) {
        outOfFF();

        // The data passed in as response is the payload here, and its element count fills the
        // header length.
        return ToolsUtil.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_GENERATE_SERIAL, (short) (response.length)}), CRCUtil.connectOrderCRC(response));

    }

    public static short[] getPin() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, CMD_GET_PINBLOCK, 0});
    }

    public static short[] getTrack2() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, CMD_GET_TRACK2, 0});
    }

    public static short[] clearTrack2() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, CMD_CLEAR_TRACK2, 0});
    }

    public static short[] getEncryptedMac(short[] data) {
        outOfFF();
        // The whole data length goes in the header, without the nibble split.
        return ToolsUtil.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, CMD_GET_MAC,(short) (data.length)}),CRCUtil.connectOrderCRC(data));
    }

    public static short[] writeData(short[] data) {
        outOfFF();
        // This uses the same split as reqUpgradeN38. A 260-element payload gives high 1, seq
        // PACKET_SEQUENCE + 0x10 and last 4.
        int l = data.length;
        short high = (short) (l / 0x100);
        short seq = (short) (PACKET_SEQUENCE + (high << 4));
        short last = (short) (l % 0x100);
        short[] head = CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, seq, WRITE_DATA,last});
        return ToolsUtil.connectArray(head,CRCUtil.connectOrderCRC(data));
    }

    public static short[] readData(short[] data) {
        outOfFF();
        // Unlike writeData, the length is not split, so it goes whole into the header.
        return ToolsUtil.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE,READ_DATA,(short) (data.length)}),CRCUtil.connectOrderCRC(data));
    }

    public static short[] writeConfigs(short[] data) {
        outOfFF();
        // This uses the same nibble split as writeData, so config payloads up to 4095 elements
        // fit.
        int l = data.length;
        short high = (short) (l / 0x100);
        short seq = (short) (PACKET_SEQUENCE + (high << 4));
        short last = (short) (l % 0x100);
        short[] head = CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, seq, WRITE_CONFIGS,last});
        return ToolsUtil.connectArray(head,CRCUtil.connectOrderCRC(data));
    }

    public static short[] readConfigs(short[] data) {
        outOfFF();
        // Like readData, the length goes whole into the header.
        return ToolsUtil.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE,READ_CONFIGS,(short) (data.length)}),CRCUtil.connectOrderCRC(data));
    }

    public static short[] encMasterKeyDownloadREQ(short[] operate_param) {
        outOfFF();
        // The payload length goes whole into the header.
        short[] comHeader = CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE,
                ENC_MASTER_KEY, (short) (operate_param.length)});
        return Utils.connectArray(comHeader, CRCUtil.connectOrderCRC(operate_param));
    }

    public static short[] resetMacMode1REQ(short[] operate_param) {
        outOfFF();
        // The payload length goes whole into the header.
        short[] comHeader = CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE,
                RESET_MAC_MODE1_REQ, (short) (operate_param.length)});
        return Utils.connectArray(comHeader, CRCUtil.connectOrderCRC(operate_param));
    }

    public static short[] calcMacMode1REQ(short[] mac) {
        outOfFF();
        // The MAC input length is split like reqUpgradeN38. A 512-element input gives high 2, seq
        // PACKET_SEQUENCE + 0x20 and last 0.
        int l = mac.length;
        short high = (short) (l / 0x100);
        short seq = (short) (PACKET_SEQUENCE + (high << 4));
        short last = (short) (l % 0x100);
        short[] head = CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, seq,CALC_MAC_MODE1_REQ , last});
        return Utils.connectArray(head, CRCUtil.connectOrderCRC(mac));

    }

}
