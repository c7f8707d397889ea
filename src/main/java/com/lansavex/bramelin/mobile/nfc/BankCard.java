package com.lansavex.bramelin.mobile.nfc;

import android.nfc.tech.IsoDep;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.iso8583.utils.BerTlvDecoder;
import com.bramelin.mobile.iso8583.utils.BerTlvObject;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 非接银行卡读卡（PBOC 快速支付）：选择支付环境（GlobelData.mComing）、目录中的第一个应用，
 * 按卡片的 PDOL 组织终端数据取处理选项，读 AFL 所列记录。卡片返回的全部数据元存入
 * GlobelData.mTlvaLue（tag -> 十六进制值），55 域（联机请求的 IC 卡数据）交给监听者的
 * responseFromCMD。卡片应答状态字不是 9000 时抛出 IOException。
 */
public class BankCard {

	/** 55 域数据元的顺序 */
	private static final String[] FIELD55_TAGS = { "9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02",
			"5F2A", "82", "9F1A", "9F03", "9F33", "9F34", "9F35", "9F1E", "84", "9F09", "9F41" };

	public static class BankCardInfo {
		/** 卡号 */
		public String id;
		/** 二磁道等效数据，分隔符 D */
		public String track2;
		/** 卡序列号 */
		public String panSerial;
		/** 有效期 YYMM */
		public String expiry;
	}

	public static BankCardInfo readBankCardInfo(IsoDep isoDep, HandByDataListerner listener) throws IOException {
		GlobelData.mTlvaLue.clear();
		Map<String, String> terminal = terminalData();

		// 选择支付环境，取第一个应用
		Map<String, String> ppse = parse(send(isoDep, GlobelData.mComing + "00"));
		String aid = ppse.get("4F");
		if (aid == null) {
			throw new IOException("no application");
		}
		Map<String, String> fci = parse(send(isoDep, "00A40400" + hexLen(aid) + aid + "00"));
		GlobelData.mTlvaLue.putAll(fci);

		// 取处理选项
		StringBuilder pdolData = new StringBuilder();
		GlobelData.str9F38.clear();
		String pdol = fci.get("9F38");
		if (pdol != null) {
			byte[] list = ISO8583Utile.hexStringToByte(pdol);
			int p = 0;
			while (p < list.length) {
				int start = p;
				if ((list[p++] & 0x1F) == 0x1F) {
					while ((list[p++] & 0x80) != 0) {
					}
				}
				String tag = ISO8583Utile.bytesToHexString(copy(list, start, p));
				int len = list[p++] & 0xFF;
				GlobelData.str9F38.add(tag);
				pdolData.append(fit(terminal.get(tag), len));
			}
		}
		String gpoData = "83" + hexLen(pdolData.toString()) + pdolData;
		byte[] gpo = send(isoDep, "80A80000" + hexLen(gpoData) + gpoData + "00");
		Map<String, String> options = parse(gpo);
		if (options.containsKey("80")) {
			// 格式 1：AIP 两字节后接 AFL
			String v = options.get("80");
			options.put("82", v.substring(0, 4));
			options.put("94", v.substring(4));
		}
		GlobelData.mTlvaLue.putAll(options);

		// 读记录
		String afl = options.get("94");
		if (afl != null) {
			byte[] entries = ISO8583Utile.hexStringToByte(afl);
			for (int i = 0; i + 3 < entries.length; i += 4) {
				int sfi = (entries[i] & 0xFF) >> 3;
				for (int rec = entries[i + 1] & 0xFF; rec <= (entries[i + 2] & 0xFF); rec++) {
					String p2 = ISO8583Utile.bytesToHexString(new byte[] { (byte) ((sfi << 3) | 4) });
					String r = ISO8583Utile.bytesToHexString(new byte[] { (byte) rec });
					GlobelData.mTlvaLue.putAll(parse(send(isoDep, "00B2" + r + p2 + "00")));
				}
			}
		}

		GlobelData.str9f37 = terminal.get("9F37");
		GlobelData.hhMMss = new SimpleDateFormat("HHmmss").format(new Date());
		GlobelData.str5F34 = GlobelData.mTlvaLue.get("5F34");

		BankCardInfo info = new BankCardInfo();
		String track2 = GlobelData.mTlvaLue.get("57");
		if (track2 != null) {
			if (track2.endsWith("F")) {
				track2 = track2.substring(0, track2.length() - 1);
			}
			info.track2 = track2;
			int d = track2.indexOf('D');
			info.id = d > 0 ? track2.substring(0, d) : track2;
			info.expiry = d > 0 && track2.length() >= d + 5 ? track2.substring(d + 1, d + 5) : null;
		}
		if (GlobelData.mTlvaLue.get("5A") != null) {
			info.id = GlobelData.mTlvaLue.get("5A").replace("F", "");
		}
		info.panSerial = GlobelData.str5F34;

		// 55 域：卡片数据优先，其余取终端数据
		StringBuilder field55 = new StringBuilder();
		for (String tag : FIELD55_TAGS) {
			String v = GlobelData.mTlvaLue.containsKey(tag) ? GlobelData.mTlvaLue.get(tag) : terminal.get(tag);
			if (v != null) {
				field55.append(tag).append(hexLen(v)).append(v);
			}
		}
		GlobelData.mData = field55.toString();
		if (listener != null) {
			listener.responseFromCMD(GlobelData.mData);
		}
		return info;
	}

	/** 终端数据：金额取 AppContext.amount（分，12 位） */
	private static Map<String, String> terminalData() {
		Map<String, String> t = new LinkedHashMap<String, String>();
		byte[] random = new byte[4];
		new SecureRandom().nextBytes(random);
		String amount = AppContext.amount == null ? "" : AppContext.amount;
		t.put("9F66", "26000000");
		t.put("9F02", ISO8583Utile.StringFillLeftZero(amount, 12));
		t.put("9F03", "000000000000");
		t.put("9F1A", "0156");
		t.put("95", "0000000000");
		t.put("5F2A", "0156");
		t.put("9A", new SimpleDateFormat("yyMMdd").format(new Date()));
		t.put("9C", "00");
		t.put("9F37", ISO8583Utile.bytesToHexString(random));
		t.put("9F33", "E0E1C8");
		t.put("9F35", "22");
		return t;
	}

	private static byte[] send(IsoDep isoDep, String apdu) throws IOException {
		byte[] r = isoDep.transceive(ISO8583Utile.hexStringToByte(apdu));
		if (r == null || r.length < 2 || (r[r.length - 2] & 0xFF) != 0x90 || r[r.length - 1] != 0) {
			throw new IOException("card answered " + (r == null ? "nothing" : ISO8583Utile.bytesToHexString(r)));
		}
		return copy(r, 0, r.length - 2);
	}

	/** 展开应答中的全部数据元（含复合结构内的） */
	private static Map<String, String> parse(byte[] data) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		parse(data, out);
		return out;
	}

	/** 按深度优先顺序把数据元放入 out，同一标签只保留最先出现的值 */
	private static void parse(byte[] data, Map<String, String> out) {
		for (BerTlvObject o : new BerTlvDecoder().decode(data)) {
			byte first = ISO8583Utile.hexStringToByte(o.getTag())[0];
			if ((first & 0x20) != 0) {
				parse(o.getByteValue(), out);
			} else if (!out.containsKey(o.getTag())) {
				out.put(o.getTag(), ISO8583Utile.bytesToHexString(o.getByteValue()));
			}
		}
	}

	/** 按 PDOL 要求的长度截取或补零 */
	private static String fit(String value, int len) {
		String v = value == null ? "" : value;
		if (v.length() >= len * 2) {
			return v.substring(0, len * 2);
		}
		StringBuilder sb = new StringBuilder(v);
		while (sb.length() < len * 2) {
			sb.append('0');
		}
		return sb.toString();
	}

	private static String hexLen(String hex) {
		return ISO8583Utile.bytesToHexString(new byte[] { (byte) (hex.length() / 2) });
	}

	private static byte[] copy(byte[] src, int from, int to) {
		byte[] b = new byte[to - from];
		System.arraycopy(src, from, b, 0, b.length);
		return b;
	}
}
