package com.lansavex.bramelin.mobile.utils;

import android.app.Activity;
import android.content.Context;

import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.ui.UIRzBigPosNoLimit;
import com.lansavex.bramelin.mobile.ui.UIRzBigPosResultIsProduct;
import com.lansavex.bramelin.mobile.ui.UIRzBigPosTimeOutQueryFail;
import com.lansavex.bramelin.mobile.ui.UIRzCreditFail;
import com.lansavex.bramelin.mobile.ui.UIRzIShuaResultIsProduct;
import com.lansavex.bramelin.mobile.ui.UIRzLimitICSuccResult;
import com.lansavex.bramelin.mobile.ui.UIRzSwipCardOne;
import com.lansavex.bramelin.mobile.ui.UIRziShuaNoLimit;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.PackageResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 商户版的公共工具。与主版本相同的方法继承自 Tools；这里是类型不同的（机具类型、错误、认证页面）和商户版独有的（H5页面包）。
 */
public class MeTools extends Tools {

	/** 刷卡器当前是否已连接，见 Tools.checkBtLink */
	public static boolean checkBtLink(MeDevizeType devizeType) {
		return devizeType != null && Tools.checkBtLink(DevizeType.valueOf(devizeType.name()));
	}

	/** 取消刷卡器上正在进行的操作，见 Tools.resetDevice */
	public static boolean resetDevice(MeDevizeType devizeType) {
		return devizeType != null && Tools.resetDevice(DevizeType.valueOf(devizeType.name()));
	}

	/** 常见错误的提示，见 Tools.showCommonErr */
	public static boolean showCommonErr(Activity activity, WSError err) {
		return showCommonErr(activity, err.getErrCode(), err.getMessage());
	}

	/** 按认证进度进入商户版的认证页面，规则见 Tools.T0SkipProcess */
	public static void T0SkipProcess(Context context, String posType, String resultCode) {
		t0Skip(context, posType, resultCode, UIRzBigPosNoLimit.class, UIRziShuaNoLimit.class, UIRzSwipCardOne.class,
				UIRzBigPosResultIsProduct.class, UIRzIShuaResultIsProduct.class, UIRzLimitICSuccResult.class,
				UIRzBigPosTimeOutQueryFail.class, UIRzCreditFail.class);
	}

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/*-------------------------------- H5 页面包 --------------------------------*/

	/**
	 * 读页面包的配置 app.cfg（JSON 数组：packageType、url、pageVer），取其中 main 页面包的一项
	 */
	public static PackageResult getDesFileCfg(InputStream in) throws IOException, JSONException {
		JSONArray array = new JSONArray(readData(in, "UTF-8"));
		PackageResult result = new PackageResult();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			if ("main".equals(json.optString("packageType"))) {
				result.pageType = json.optString("packageType");
				result.pageVer = json.optString("pageVer");
				result.url = json.optString("url");
			}
		}
		return result;
	}

	/**
	 * 比较内置页面和下载页面的版本（按点分隔的数字逐段比较）
	 *
	 * @return 1 用内置页面（下载的没有更新或版本不明），2 用下载的页面
	 */
	public static int BjVsersion(String assetVer, String downloadVer) {
		if (downloadVer == null || downloadVer.length() == 0) {
			return 1;
		}
		String[] a = assetVer == null ? new String[0] : assetVer.split("\\.");
		String[] d = downloadVer.split("\\.");
		try {
			for (int i = 0; i < Math.max(a.length, d.length); i++) {
				int av = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
				int dv = i < d.length ? Integer.parseInt(d[i].trim()) : 0;
				if (dv != av) {
					return dv > av ? 2 : 1;
				}
			}
		} catch (NumberFormatException e) {
			return 1;
		}
		return 1;
	}

	/**
	 * 把 zip 包解压到目录 destDir
	 */
	public static void decompress(String zipPath, String destDir) throws IOException {
		ZipFile zip = new ZipFile(zipPath);
		try {
			File root = new File(destDir).getCanonicalFile();
			java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(root, entry.getName()).getCanonicalFile();
				if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
					throw new IOException("bad zip entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}

}
