/*
 * Gathers device facts from Android system services, Build fields and Linux files under /proc and
 * /sys, one value per public method. Most methods share one shape: a try around a system-service
 * call, nonNull to turn a null answer into "", and a catch that prints the stack trace only when
 * CpaConfig.Logable is set. The file-based methods go through readFile and valueOf instead, and
 * these swallow errors themselves. When CpaHelper.CpaExecutor.mContext is still null, context()
 * returns null and the methods that use it throw inside their own try, so they return the empty
 * value.
 */
package com.jd.cpa.security;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 设备信息采集，供cpa上报与请求链接使用。
 * 不带Context参数的方法使用registerCpa保存的 CpaHelper.CpaExecutor.mContext；
 * 设备不提供或抛出异常时返回空值（""、false、0或空列表），上报继续。
 */
public class CpaDeviceUtil {
	/**
	 * Only cpu0's frequency files are read, so on devices whose cores run at different clocks the
	 * three frequency methods describe cpu0 alone.
	 */
	private static final String CPU0_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/";

	/**
	 * 设备唯一标识：IMEI（没有时用ANDROID_ID）与Wi-Fi MAC，以"-"连接；每次调用结果相同
	 */
	public static String getDeviceUUID(Context context) {
		String id = getDeviceId(context);
		// ANDROID_ID is consulted only when no IMEI came back, so a device with telephony keeps
		// the IMEI form.
		if (TextUtils.isEmpty(id)) {
			try {
				id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				if (CpaConfig.Logable) e.printStackTrace();
			}
		}
		String mac = wifiMac(context);
		// With id "abc" and MAC "m1" the result is "abc-m1". With no id it is the MAC alone, and
		// with neither it is "". A null context also gives "", because every lookup fails inside
		// its own try.
		if (TextUtils.isEmpty(id)) {
			return mac;
		}
		return TextUtils.isEmpty(mac) ? id : id + "-" + mac;
	}

	/* 屏幕像素尺寸，如 "1080x1920" */
	public static String getScreenSize() {
		try {
			DisplayMetrics dm = context().getResources().getDisplayMetrics();
			return dm.widthPixels + "x" + dm.heightPixels;
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return "";
	}

	public static String getNetworkTypeName() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// getActiveNetworkInfo is null when no network is connected, and that case falls
			// through to "".
			if (info != null) {
				return nonNull(info.getTypeName());
			}
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return "";
	}

	public static String getSoftwareVersionName() {
		try {
			// versionName may be absent from the manifest, in which case nonNull gives "" rather
			// than null.
			return nonNull(context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName);
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return "";
	}

	public static int getSoftwareVersionCode() {
		try {
			// 0 is also what a failed lookup returns, so it cannot be told apart from a real
			// version code of 0.
			return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionCode;
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return 0;
	}

	public static boolean hasFrontFacingCamera() {
		return hasFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	/**
	 * The platform's FEATURE_CAMERA means a camera facing away from the screen, which is why the
	 * back-camera check uses it.
	 */
	public static boolean hasBackFacingCamera() {
		return hasFeature(PackageManager.FEATURE_CAMERA);
	}

	public static boolean hasBackFacingCameraFlash() {
		return hasFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	public static boolean hasSDCard() {
		try {
			// Only the plain mounted state counts, so a read-only mount gives false.
			return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return false;
	}

	/* SD卡的CID：/sys/block下类型为SD的mmcblk设备 */
	public static String getSdCardId() {
		// listFiles returns null when the directory is missing or cannot be read, and the method
		// then returns "".
		File[] blocks = new File("/sys/block").listFiles();
		if (blocks != null) {
			for (File block : blocks) {
				// readFile trims, so a type file holding "SD\n" still matches. The first SD block
				// found wins, and its cid may itself be "" if it can't be read.
				if (block.getName().startsWith("mmcblk") && "SD".equals(readFile(block + "/device/type"))) {
					return readFile(block + "/device/cid");
				}
			}
		}
		return "";
	}

	/* 模拟器的goldfish驱动 */
	public static boolean checkQEmuDriverFile() {
		// An unreadable drivers file reads as "", so the check gives false instead of throwing.
		return readFile("/proc/tty/drivers").contains("goldfish");
	}

	/* 模拟器的管道文件 */
	public static boolean checkPipes() {
		return new File("/dev/socket/qemud").exists() || new File("/dev/qemu_pipe").exists();
	}

	public static long getAvailableInternalMemorySize() {
		try {
			// Both sizes are in bytes and measure the partition that holds the data directory.
			return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return 0;
	}

	public static long getTotalInternalMemorySize() {
		try {
			return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return 0;
	}

	/* 内存总量（字节），取自 /proc/meminfo 的 MemTotal（kB） */
	public static long getTotalMemInfo() {
		// A line "MemTotal:  3891232 kB" gives "3891232 kB" from valueOf and "3891232" once
		// non-digits are stripped. Times 1024 that is 3984621568 bytes. A missing line gives 0.
		String total = valueOf(readFile("/proc/meminfo"), "MemTotal").replaceAll("[^0-9]", "");
		return total.length() > 0 ? Long.parseLong(total) * 1024 : 0;
	}

	public static String getMacAddress() {
		return wifiMac(context());
	}

	public static String getBluetoothMac() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// getDefaultAdapter is null on devices without Bluetooth, which yields "".
			if (adapter != null) {
				return nonNull(adapter.getAddress());
			}
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return "";
	}

	/* IMEI */
	public static String getDeviceId(Context context) {
		// Without the phone-state permission, TelephonyManager throws SecurityException, which is
		// caught here and in the IMSI and line-number methods.
		try {
			return nonNull(telephony(context).getDeviceId());
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return "";
	}

	public static String getIMSI() {
		try {
			return nonNull(telephony(context()).getSubscriberId());
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return "";
	}

	public static String getPhoneNumber() {
		try {
			return nonNull(telephony(context()).getLine1Number());
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return "";
	}

	public static String getNetworkOperatorName() {
		try {
			return nonNull(telephony(context()).getNetworkOperatorName());
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return "";
	}

	public static String getNetworkISO() {
		try {
			return nonNull(telephony(context()).getNetworkCountryIso());
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return "";
	}

	/* 运营商代码的前三位 */
	public static String getMCC() {
		// For an operator code "12345", getMCC gives "123" and getMNC gives "45". For "123" the
		// MNC is "", and for shorter codes both are "".
		String operator = networkOperator();
		return operator.length() >= 3 ? operator.substring(0, 3) : "";
	}

	/* 运营商代码三位之后的部分 */
	public static String getMNC() {
		String operator = networkOperator();
		return operator.length() > 3 ? operator.substring(3) : "";
	}

	/**
	 * The frequencies are returned unparsed, in kHz as the kernel writes them, or as "" when the
	 * file is unreadable.
	 */
	public static String getCpuCurFreq() {
		return readFile(CPU0_FREQ + "scaling_cur_freq");
	}

	public static String getCpuMaxFreq() {
		return readFile(CPU0_FREQ + "cpuinfo_max_freq");
	}

	public static String getCpuMinFreq() {
		return readFile(CPU0_FREQ + "cpuinfo_min_freq");
	}

	public static String getCpuName() {
		String cpuinfo = readFile("/proc/cpuinfo");
		String name = valueOf(cpuinfo, "Hardware");
		// cpuinfo is read once and reused. "model name" is tried only when there is no Hardware
		// line.
		return name.length() > 0 ? name : valueOf(cpuinfo, "model name");
	}

	public static String getCpuAddress() {
		return valueOf(readFile("/proc/cpuinfo"), "Serial");
	}

	public static int getCpuNumCores() {
		File[] cpus = new File("/sys/devices/system/cpu").listFiles();
		int count = 0;
		if (cpus != null) {
			for (File cpu : cpus) {
				// The pattern admits cpu0 or cpu12 but not cpufreq or cpuidle, which share the
				// directory. Every cpuN entry is counted, with no check of whether the core is
				// online.
				if (cpu.getName().matches("cpu[0-9]+")) {
					count++;
				}
			}
		}
		return count;
	}

	public static List<Sensor> getSensorList() {
		try {
			SensorManager sm = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
			return sm.getSensorList(Sensor.TYPE_ALL);
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return new ArrayList<Sensor>();
	}

	/* 上报中未单独携带的Build字段 */
	public static String getBuildInfo() {
		// Values go in unescaped as key=value pairs joined by ";", and sdk is the numeric API
		// level.
		return "brand=" + Build.BRAND + ";manufacturer=" + Build.MANUFACTURER + ";product=" + Build.PRODUCT
				+ ";id=" + Build.ID + ";type=" + Build.TYPE + ";user=" + Build.USER + ";host=" + Build.HOST
				+ ";time=" + Build.TIME + ";incremental=" + Build.VERSION.INCREMENTAL + ";sdk=" + Build.VERSION.SDK_INT;
	}

	/* 各网络接口上的非回环IP地址，以","分隔 */
	public static String getNetAddressInfo() {
		StringBuilder sb = new StringBuilder();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress()) {
						sb.append(sb.length() > 0 ? "," : "").append(address.getHostAddress());
					}
				}
			}
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return sb.toString();
	}

	private static Context context() {
		// Reads the shared static without any check, so every caller of context() depends on it
		// having been set first.
		return CpaHelper.CpaExecutor.mContext;
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String networkOperator() {
		try {
			return nonNull(telephony(context()).getNetworkOperator());
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return "";
	}

	private static String wifiMac(Context context) {
		try {
			// The Wi-Fi service is fetched from the application context, which keeps the manager
			// from holding on to an Activity when an Activity context is passed.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			if (info != null) {
				return nonNull(info.getMacAddress());
			}
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return "";
	}

	private static boolean hasFeature(String feature) {
		try {
			return context().getPackageManager().hasSystemFeature(feature);
		} catch (Exception e) {
			if (CpaConfig.Logable) e.printStackTrace();
		}
		return false;
	}

	/* 文件内容（去掉首尾空白），无法读取时为 "" */
	private static String readFile(String path) {
		// Lines are rejoined with '\n' and trim drops the last one, so a one-line sysfs file
		// "1800000\n" gives "1800000". Any read error gives "", even if some lines were already
		// read.
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (Exception e) {
			return "";
		}
		return sb.toString().trim();
	}

	/* "key : value" 形式文本中第一个key的值 */
	private static String valueOf(String text, String key) {
		// Keys are compared after trimming because cpuinfo pads them with tabs, so "Hardware\t:
		// X1" gives "X1". Only the first colon splits the line, so a value keeps any colons of its
		// own. A line starting with ':' is skipped.
		for (String line : text.split("\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equals(key)) {
				return line.substring(colon + 1).trim();
			}
		}
		return "";
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
