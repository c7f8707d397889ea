package com.lansavex.bramelin.mobile.utils;

/**
 * 生成设备唯一标识，同主版本的 GenerateDeviceUniqueID
 */
public class GenerateDeviceUniqueID extends com.bramelin.mobile.utils.GenerateDeviceUniqueID {
}
