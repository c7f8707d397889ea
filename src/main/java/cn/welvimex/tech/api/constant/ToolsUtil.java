/*
 * Static helpers for an Android app: random alphanumeric strings, media volume set through
 * AudioManager, writing a string to a file, reading CPU0's maximum frequency, and converters that
 * turn digit strings into short[] elements holding values 0–255. Most converters share one scheme:
 * pad the string to the width the caller needs, then parse each two-character pair as a hex number
 * into one element, so decimal digits end up packed two per element as BCD. connectArray and
 * connectBySignal join such arrays, the second with a 0x7c separator. Only two constant tables are
 * shared, so the methods can be called in any order.
 */
package cn.welvimex.tech.api.constant;

import android.content.Context;
import android.media.AudioManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolsUtil {

    /**
     * Alphabet for generateRandom: digits and uppercase letters only, 36 characters in all.
     */
    public static final String allChar = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Hex digits indexed by nibble value, used by BCD2ASC to rebuild a two-digit hex string.
     */
    public static final char[] BToA = "0123456789abcdef".toCharArray();

    /**
     * 随机生成指定长度的数字字母字符串
     *
     * @param length
     * @return
     */
    public static String generateRandom(int length) {
        // A length of 0 or less skips the loop and returns "". A new Random is made on every call.
        StringBuffer sb = new StringBuffer();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            sb.append(allChar.charAt(random.nextInt(allChar.length())));
        }

        return sb.toString();
    }

    /**
     * 设置媒体音量为最大音量
     *
     * @param context
     */
    public static void setMaxVolume(Context context) {
        AudioManager mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // Passed as a volume index with flags 0, so no volume UI is shown.
        int streamVolume = 100;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume,
                0);
    }

    /**
     * 将媒体音量设置为当前系统音量
     *
     * @param context
     */
    public static void setCurrentVOlume(Context context) {
        AudioManager mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // Copies the system stream's current volume index onto the music stream.
        int streamVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_SYSTEM);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume,
                0);
    }

    public static void writeFileSdcard(String fileName, String message) {
        try {
            // FileOutputStream without append truncates an existing file. Any failure is printed
            // and swallowed.
            FileOutputStream fout = new FileOutputStream(fileName);
            try {
                // Encodes with the platform default charset.
                byte[] bytes = message.getBytes();

                fout.write(bytes);
            } finally {
                fout.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 获取CPU最大频率（单位MHz）
    // "/system/bin/cat" 命令行
    // "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" 存储最大频率的文件的路径
    public static int getMaxCpuFreq() {
        // Returns 0 when the command gives no output or an IOException is thrown. The file holds
        // kHz, so dividing by 1000 gives MHz, e.g. "1800000" gives 1800.
        String result = "";
        int freq = 0;
        ProcessBuilder cmd;
        try {
            String[] args = {"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
            if (!"".equals(result)) {
                freq = Integer.parseInt(result.trim()) / 1000;
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return freq;
    }

    public static short[] connectArray(short[] pre, short[] current) {
        short[] temp = new short[pre.length + current.length];
        int i = 0;
        // After this loop i equals pre.length, which is the offset at which current is copied.
        for (i = 0; i < pre.length; i++) {
            temp[i] = pre[i];
        }

        for (int j = 0; j < current.length; j++) {
            temp[i + j] = current[j];
        }
        return temp;
    }

    /**
     * char[] 每个元素取低字节转为 short[]
     *
     * @param chars
     * @return
     */
    public static short[] BCD2ASC(char[] chars) {
        // Each element ends up as the char's low byte: 'A' (0x41) gives nibbles 4 and 1, the
        // string "41", and then 65.
        short[] orders = new short[chars.length];
        for (int i = 0; i < chars.length; i++) {
            StringBuffer temp = new StringBuffer();
            int h = ((chars[i] & 0xf0) >>> 4);
            int l = chars[i] & 0xf;
            temp.append(BToA[h]).append(BToA[l]);
            orders[i] = Short.valueOf(temp.toString(), 16);
        }
        return orders;
    }

    /**
     * Expects an even-length hex string; each pair becomes one byte, and the cast makes values
     * above 0x7F negative, e.g. "ff" gives -1.
     */
    public static byte[] convertASCIIByte(String s) {
        byte[] datas = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            datas[i / 2] = (byte) (Short.valueOf(s.substring(i, i + 2).toString(), 16) & 0xff);
        }
        return datas;
    }

    /**
     * 十六进制字符串转换成16进制short[]
     *
     * @param s
     * @return
     */
    public static short[] hexStr2ByteArr(String s) {
        // Same pairing as convertASCIIByte, but the value stays 0–255 in a short, e.g. "ff" gives
        // 255.
        short[] datas = new short[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            datas[i / 2] = Short.valueOf(s.substring(i, i + 2).toString(), 16);
        }
        return datas;
    }

    /**
     * 金额补足两位小数、去掉小数点、左补0到8位后按每两位转换为short[]
     */
    public static short[] money2cBCD(String money) {
        // Returns null when the input is longer than 9 characters or a pair does not parse.
        // Example: "12.5" gets one 0 to become "12.50", loses the dot to "1250", is padded to
        // "00001250", and yields {0x00, 0x00, 0x12, 0x50}.
        short[] mshort = null;
        try {
            if (money.length() <= 9) {
                StringBuffer sb = new StringBuffer();
                // split drops trailing empty strings, so "12." yields one element and falls
                // through to the final else, which appends "00".
                String[] splitStr = money.split("\\.");
                if (!money.contains(".")) {
                    money += ".00";
                } else if (splitStr.length > 1) {
                    if (splitStr[1].length() == 0) {
                        money += "00";
                    } else if (splitStr[1].length() == 1) {
                        money += "0";
                    } else if (splitStr[1].length() > 2) {
                        // Keeps two decimals without rounding: "1.239" becomes "1.23".
                        money = splitStr[0] + "." + splitStr[1].substring(0, 2);
                    }
                } else {
                    money += "00";
                }
                money = money.replace(".", "");
                if (money.length() < 8) {
                    int temp = 8 - money.length();
                    for (int i = 0; i < temp; i++) {
                        sb.append(0);
                    }
                } else if (money.length() % 2 != 0) {
                    sb.append(0);
                }
                sb.append(money);
                money = sb.toString();

                mshort = new short[money.length() / 2];
                for (int i = 0; i < money.length(); i += 2) {
                    // Parsing decimal digits as hex keeps each digit in its own nibble, so "12"
                    // becomes 0x12.
                    int a = Integer.parseInt(money.substring(i, i + 2), 16);
                    mshort[i / 2] = (short) a;
                }
                return mshort;
            } else {
                System.out.println("input exception !");
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return mshort;
    }

    /**
     * 字符串按每两位16进制转换为short[]
     *
     * @param orderInfo
     * @return
     */
    public static short[] stringToBCD(String orderInfo) {
        StringBuffer sb = new StringBuffer();
        sb.append(orderInfo);
        // 长度为奇数时补0
        short[] mshort;
        // A trailing 0 makes the length even: "ABC" becomes "ABC0" and yields {0xAB, 0xC0}.
        if (orderInfo.length() % 2 != 0) {
            sb.append("0");
        }
        orderInfo = sb.toString();

        mshort = new short[orderInfo.length() / 2];
        for (int i = 0; i < orderInfo.length(); i += 2) {
            int a = Integer.parseInt(orderInfo.substring(i, i + 2), 16);
            mshort[i / 2] = (short) a;
        }
        return mshort;
    }

    /**
     * 订单号不足16位时在右边补fillChar，再按每两位16进制转换为short[]
     *
     * @param orderInfo
     * @param fillChar
     * @return
     */
    public static short[] orderInfo2cBCD(String orderInfo, String fillChar) {
        StringBuffer sb = new StringBuffer();
        sb.append(orderInfo);
        // The pad count is based on the missing length, so a multi-character fillChar adds more
        // characters than that. Longer input is not cut. Example with "F": "12345" becomes
        // "12345FFFFFFFFFFF", which yields 8 elements starting 0x12, 0x34, 0x5F, 0xFF.
        if (orderInfo.length() < 16) {
            int temp = 16 - orderInfo.length();
            for (int i = 0; i < temp; i++) {
                sb.append(fillChar);
            }
        }
        orderInfo = sb.toString();
        short[] mshort = new short[orderInfo.length() / 2];
        for (int i = 0; i < orderInfo.length(); i += 2) {
            String t = orderInfo.substring(i, i + 2);
            int a = Integer.parseInt(t, 16);
            mshort[i / 2] = (short) a;
        }
        return mshort;
    }

    public static short[] encryptSources(String s) {
        StringBuffer sb = new StringBuffer();
        sb.append(s);
        try {
            int len = s.length();
            // Always appends 1 to 8 zeros: length 5 gets 3 (8 chars, 4 elements), while length 8
            // gets a full 8 (16 chars, 8 elements).
            int fillNum = 8 - len % 8;
            for (int i = 0; i < fillNum; i++) {
                sb.append("0");
            }
            short[] ss = new short[sb.length() / 2];
            for (int i = 0; i < sb.length(); i += 2) {
                ss[i / 2] = Short.valueOf(sb.toString().substring(i, i + 2).toString(), 16);
            }
            return ss;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Reached only when a pair is not valid hex.
        return null;
    }

    /**
     * 数组之间添加分隔符
     * @param pre
     * @param current
     * @return
     */
    public static short[] connectBySignal(short[] pre, short[] current) {
        short[] temp = null;
        // 0x7c is the ASCII '|' character.
        short signal = 0x7c;
        // Returns null if either array is null. Example: {1, 2} and {3} give {1, 2, 0x7c, 3}.
        if (pre != null && current != null) {
            temp = new short[pre.length + current.length + 1];
            int i = 0;

            for (i = 0; i < pre.length; i++) {
                temp[i] = pre[i];
            }
            temp[i] = signal;

            for (int j = 0; j < current.length; j++) {
                temp[i+1+j] = current[j];
            }
            return temp;
        }
        return temp;
    }

    /**
     * 判断是否是数字
     * @param str
     * @return
     */
    public static boolean isNumeric(String str) {
        // "*" also matches the empty string, so "" counts as numeric.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

}
