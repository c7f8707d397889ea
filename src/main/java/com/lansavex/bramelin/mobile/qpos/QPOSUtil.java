package com.lansavex.bramelin.mobile.qpos;

/**
 * Qpos 报文工具，同主版本的 QPOSUtil
 */
public class QPOSUtil extends com.bramelin.mobile.qpos.QPOSUtil {
}
