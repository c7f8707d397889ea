/*
 * Static Android helpers: random alphanumeric strings, media volume set through AudioManager,
 * writing a string to a file, reading CPU0's maximum frequency, and converters that pad digit
 * strings and parse each two-character pair as hex into one short or byte element (decimal digits
 * thus become packed BCD). connectArray and connectBySignal join the resulting arrays, the second
 * placing a 0x7c separator between them. Only two constant tables are shared, so the methods can
 * be called in any order.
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

public class Utils {

    /**
     * 36 characters (digits and uppercase letters) that generateRandom picks from uniformly.
     */
    public static final String allChar = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Maps a nibble 0–15 to its lowercase hex digit for BCD2ASC.
     */
    public static final char[] BToA = "0123456789abcdef".toCharArray();

    /**
     * 随机生成指定长度的数字字母字符串
     *
     * @param length
     * @return
     */
    public static String generateRandom(int length) {
        // Non-positive lengths return "".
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
        // Set on the music stream with flags 0, so no volume UI is shown.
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
        // Mirrors the system stream's volume index onto the music stream.
        int streamVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_SYSTEM);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume,
                0);
    }

    public static void writeFileSdcard(String fileName, String message) {
        FileOutputStream fout = null;
        try {
            // Truncates any existing file. Errors are printed, and the stream is closed in finally
            // whenever it was opened.
            fout = new FileOutputStream(fileName);
            byte[] bytes = message.getBytes();

            fout.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    // 获取CPU最大频率（单位MHz）
    // "/system/bin/cat" 命令行
    // "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" 存储最大频率的文件的路径
    public static int getMaxCpuFreq() {
        // The file reports kHz, so "1800000" becomes 1800 MHz. Returns 0 on empty output or an
        // IOException.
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
        // i ends at pre.length, where current's elements start.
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
        // Rebuilds each char's low byte through two hex digits: 'A' (0x41) gives "41" and then 65.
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

    public static byte[] convertASCIIByte(String s) {
        // Needs an even-length hex string; the cast turns pairs above "7f" negative, e.g. "ff"
        // gives -1.
        byte[] datas = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            datas[i / 2] = (byte) (Short.valueOf(s.substring(i, i + 2).toString(), 16) & 0xff);
        }
        return datas;
    }

    public static short[] convertASCII(String s) {
        // Like convertASCIIByte, but values stay 0–255, e.g. "ff" gives 255.
        short[] datas = new short[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            datas[i / 2] = Short.valueOf(s.substring(i, i + 2).toString(), 16);
        }
        return datas;
    }

    public static short[] money2cBCD(String money) {
        // null means the input was over 9 characters or a pair failed to parse. "7" becomes
        // "7.00", then "700", then "00000700", and yields {0x00, 0x00, 0x07, 0x00}.
        short[] mshort = null;
        try {
            if (money.length() <= 9) {
                StringBuffer sb = new StringBuffer();
                // "5." splits to a single element, so it takes the final else and gains "00".
                String[] splitStr = money.split("\\.");
                if (!money.contains(".")) {
                    money += ".00";
                } else if (splitStr.length > 1) {
                    if (splitStr[1].length() == 0) {
                        money += "00";
                    } else if (splitStr[1].length() == 1) {
                        money += "0";
                    } else if (splitStr[1].length() > 2) {
                        // Cuts to two decimals without rounding: "3.456" becomes "3.45".
                        money = money.substring(0, money.indexOf('.') + 3);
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
     * 订单号不足16位时在右边补fillChar，再按每两位16进制转换为short[]
     *
     * @param orderInfo
     * @param fillChar
     * @return
     */
    public static short[] orderInfo2cBCD(String orderInfo, String fillChar) {
        // The pad count assumes a one-character fillChar. Input of 16 or more characters is used
        // as is. Each pair is then read as hex, e.g. "12" gives 0x12.
        StringBuffer sb = new StringBuffer();
        sb.append(orderInfo);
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
            // Pads with 1 to 8 zeros: length 3 gets 5 (8 chars, 4 elements), and length 16 gets 8
            // (24 chars, 12 elements).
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

        return null;
    }


    public static short[] connectBySignal(short[] pre, short[] current) {
        short[] temp = null;
        // 0x7c is ASCII '|'.
        short signal = 0x7c;
        // Either array null returns null. Otherwise {1, 2} and {3} give {1, 2, 0x7c, 3}.
        if (pre != null && current != null) {
            temp = new short[pre.length + current.length + 1];
            int i = 0;

            for (i = 0; i < pre.length; i++) {
                temp[i] = pre[i];
            }
            temp[i] = signal;

            for (int j = 0; j < current.length; j++) {
                temp[i + 1 + j] = current[j];
            }
            return temp;
        }
        return temp;
    }

    public static boolean isNumeric(String str) {
        // The empty string also matches, so isNumeric("") is true.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

}
