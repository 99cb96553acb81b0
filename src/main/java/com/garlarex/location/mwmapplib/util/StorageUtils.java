package com.garlarex.location.mwmapplib.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.StatFs;

import java.text.DecimalFormat;

public class StorageUtils {

	public final static int PERCENT_MAX = 100;

	/**
	 * Used to return the amount of bytes to display
	 *
	 */
	public enum SizeUnit
	{
		BYTES, KB, MB, GB, TB, PB, EB;
	}

	/**
	 * Returns the total internal storage in bytes
	 * @return
	 */
	public static long getTotalStorage(){
		StatFs sf = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		// The cast to long comes before the multiply, so block count times block size cannot
		// overflow int.
		return (long)sf.getBlockCount() * sf.getBlockSize();
	}

	/**
	 * Formats a decimal with 2 points using DecimalFormat.
	 * 
	 * @param decimal
	 * @return
	 */
	public static String formatDecimal(double decimal){
		// Keeps at most two decimals and drops trailing zeros. For example, 1.5 gives "1.5" and
		// 2.0 gives "2".
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(decimal);
	}

	/**
	 * Formats bytes to the most readable size unit (e.g. 1024 = 1 KB)
	 * @param value - the number of bytes to format
	 * @return - the bytes formatted in the most readable size unit
	 */
	public static String formatBytes(long value)
	{
		// Units step by 1024, and the enum name is printed. For example, 1536 gives "1.5 KB" and
		// 1023 gives "1023 BYTES". Negative values fall into the BYTES branch.
		SizeUnit result = null;
		String formatted = null;
		long kb = 1024L;
		long mg = 1024 * kb;
		long gb = 1024 * mg;
		long tb = 1024 * gb;
		long pb = 1024 * tb;
		// 1024^6 = 2^60 still fits in a long. Long.MAX_VALUE is just under 8 EB, so EB is the
		// largest unit reached.
		long eb = 1024 * pb;

		if (value < kb) {
			result = SizeUnit.BYTES;
			formatted = formatDecimal(value) + " " + result;
		} else if (value >= kb && value < mg) {
			result = SizeUnit.KB;
			formatted = formatDecimal((double)value / kb) + " " + result;
		} else if (value >= mg && value < gb) {
			result = SizeUnit.MB;
			formatted = formatDecimal((double)value / mg) + " " + result;
		} else if (value >= gb && value < tb) {
			result = SizeUnit.GB;
			formatted = formatDecimal((double)value / gb) + " " + result;
		} else if (value >= tb && value < pb) {
			result = SizeUnit.TB;
			formatted = formatDecimal((double)value / tb) + " " + result;
		} else if (value >= pb && value < eb) {
			result = SizeUnit.PB;
			formatted = formatDecimal((double)value / pb) + " " + result;
		} else if (value >= eb) {
			result = SizeUnit.EB;
			formatted = formatDecimal((double)value / eb) + " " + result;
		}

		return formatted;
	}

	/**
	 * Returns the available external storage if mounted, otherwise return the available internal storage
	 * @return
	 */
	@SuppressLint("NewApi")
	public static long getAvailableStorage()
	{
		long available;
		StatFs sf;

		// External storage is reported when mounted; otherwise the data partition is used.
		if (isExternalStorageMounted())
		{
			sf = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			available = (long)sf.getAvailableBlocks() * sf.getBlockSize();
		}
		else
		{
			sf = new StatFs(Environment.getDataDirectory().getAbsolutePath());
			available = (long)sf.getAvailableBlocks() * sf.getBlockSize();
		}

		return available;
	}

	public static long getUsedStorage() {
		StatFs sf = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		long total = ((long)sf.getBlockCount() * sf.getBlockSize());
		long free = ((long)sf.getAvailableBlocks() * sf.getBlockSize());
		// Available blocks are those usable by the app, so used here is total minus that figure.
		return total - free;
	}

	/**
	 * Checks whether the Extended (external) storage is mounted
	 * @return true if external storage is mounted, else false
	 */
	public static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}
}
