package com.dalrizo.soc;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

/**
 * Static wrappers over hidden android.os.Process proc-parsing methods, plus direct reads of /proc
 * and cpufreq sysfs files. Method lookups are cached in unsynchronized static fields, so a racing
 * first call just repeats the lookup.
 */
public class ProcessProxy {
	private static final String TAG = "ProcessProxy";
	private static final boolean DEBUG = false;


	static private Method readProcFile = null;	
	/**
	 * Read a /proc/'s file through android.os.Process.readProcFile, looked up by reflection.
	 *
	 * @param file Absolute file name to read.
	 * @param format An array of format specifiers describing what fields to read.
	 * @param outStrings If non-null, an array of one or more strings, where
	 *   string fields present in 'format' will be placed.
	 * @param outNumbers If non-null, an array of one or more longs, where
	 *   integral fields present in 'format' will be placed.
	 * @param outFloats if non-null, an array of one or more floats, where
	 *   fractional fields present in 'format' will be placed.
	 * @return The result of readProcFile, or false if the method is missing
	 *   or the call failed.
	 */
	public static boolean ReadProc(String file, int[] format,
			String[] outStrings, long[] outNumbers, float[] outFloats) {
		// A successful lookup is done once. After a NoSuchMethodException the field stays null, so
		// every later call retries the lookup and logs again.
		if (readProcFile == null) {
			try {
				readProcFile = android.os.Process.class.getMethod(
						"readProcFile",
						new Class[] { String.class,
								int[].class, String[].class,
								long[].class, float[].class });
				readProcFile.setAccessible(true);
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "missing readProcFile method " + e.toString());
			}
		}
		if (readProcFile == null)
			return false; // fail
		boolean result = false;
		try {
			// A call that throws is logged and reported as false, the same as a missing method.
			result = (Boolean) readProcFile.invoke(null, file, format,
					outStrings, outNumbers, outFloats);
		} catch (InvocationTargetException t) {
			Log.e(TAG, t.toString());
		} catch (IllegalAccessException t) {
			Log.e(TAG, t.toString());
		} catch (Exception t) {
			Log.e(TAG, t.toString());
		}
		return result;
	}


	static private Method parseProcLine = null;	
	/**
	 * Parse the data from a buffer previously read from a proc or sys file,
	 * through android.os.Process.parseProcLine, looked up by reflection.
	 *
	 * @param buffer The data previously read.
	 * @param offset The offset in buffer to start scanning records from.
	 * @param length The byte length in buffer to scan records from.
	 * @param format An array of format specifiers describing what fields to read.
	 * @param outStrings If non-null, an array of one or more strings, where
	 *   string fields present in 'format' will be placed.
	 * @param outNumbers If non-null, an array of one or more longs, where
	 *   integral fields present in 'format' will be placed.
	 * @param outFloats if non-null, an array of one or more floats, where
	 *   fractional fields present in 'format' will be placed.
	 * @return The result of parseProcLine, or false if the method is missing
	 *   or the call failed.
	 */
	public static boolean ParseProcLine(byte[] buffer, int offset, int length,
			int[] format, String[] outStrings, long[] outNumbers,
			float[] outFloats) {
		if (parseProcLine == null) {
			try {
				parseProcLine = android.os.Process.class.getMethod(
						"parseProcLine",
						new Class[] { byte[].class, int.class,
								int.class, int[].class,
								String[].class, long[].class,
								float[].class });
				parseProcLine.setAccessible(true);
			} catch (NoSuchMethodException t) {
				Log.e(TAG, "missing parseProcLine method " + t.toString());
			}
		}
		if (parseProcLine == null)
			return false;
		boolean result = false;
		try {
			// Only these two exceptions are caught here, so any other reflection exception reaches
			// the caller, unlike in ReadProc.
			result = (Boolean) parseProcLine.invoke(null, buffer, offset, length,
					format, outStrings, outNumbers, outFloats);
		} catch (InvocationTargetException t) {
			Log.e(TAG, t.toString());
		} catch (IllegalAccessException t) {
			Log.e(TAG, t.toString());
		}
		return result;
	}


	static private Method readProcLines = null;
	/**
	 * Reads the requested fields of a /proc file through
	 * android.os.Process.readProcLines, looked up by reflection.
	 *
	 * @param path The absolute path to process.
	 * @param reqFields An array of strings containing fields to scan for, including
	 *   the trailing ':'.
	 * @param outSizes An array that receives the values found for reqFields.
	 * @return a boolean of whether the read succeeded.
	 */
	public static boolean ReadProcLines(String path, String[] reqFields,
			long[] outSizes) {
		if (readProcLines == null) {
			try {
				readProcLines = android.os.Process.class.getMethod(
						"readProcLines",
						new Class[] { String.class, String[].class,
								long[].class });
				readProcLines.setAccessible(true);
			} catch (NoSuchMethodException t) {
				Log.e(TAG, "missing ReadProcLines method " + t.toString());
			}
		}
		if (readProcLines == null)
			return false;

		try {
			// The result of readProcLines is not checked, so true only means the call did not
			// throw. Callers should preset outSizes, as getUidForPid does with -1.
			readProcLines
					.invoke(null, path, reqFields, outSizes);
		} catch (InvocationTargetException t) {
			Log.e(TAG, t.toString());
			return false;
		} catch (IllegalAccessException t) {
			Log.e(TAG, t.toString());
			return false;
		}
		return true;
	}
	
	// Format flags used with the Process proc parsing methods
	public final static int PROC_SPACE_TERM = 1 << 5; // terminated by space (or
	// tab)
	public final static int PROC_NEWLINE_TERM = 10; // terminated by
	// newline or
	// end of buffer
	public final static int PROC_CHAR = 1 << 11; // single-char numeric field,
	// return the
	// character value
	public final static int PROC_OUT_LONG = 1 << 13; // output to next long[]
	public final static int PROC_COMBINE = 1 << 8; // Combine multiple spaces
	/**
	 * Lets a field contain spaces, as with the process name in PROCESS_STATE_STATS_FORMAT field 1.
	 */
	public final static int PROC_PARENS = 1 << 9; // locate '(' and scan to ')'

	// Reporting intergers lilke CPU quota and etc.
	public final static int[] SYSTEM_CPU_FORMAT = new int[] {
			PROC_SPACE_TERM | PROC_COMBINE, // 0:
																				// label
			PROC_SPACE_TERM | PROC_OUT_LONG, // 1: user
			PROC_SPACE_TERM | PROC_OUT_LONG, // 2: nice
			PROC_SPACE_TERM | PROC_OUT_LONG, // 3: system
			PROC_SPACE_TERM | PROC_OUT_LONG, // 4: idle
			PROC_SPACE_TERM | PROC_OUT_LONG, // 5: iowait
			PROC_SPACE_TERM | PROC_OUT_LONG, // 6: irq
			PROC_SPACE_TERM | PROC_OUT_LONG // 7: softirq
	};
	// Process stats format
	public static final int[] PROCESS_STATE_STATS_FORMAT = new int[] {
			PROC_SPACE_TERM, // 0: pid
			PROC_SPACE_TERM | PROC_PARENS, // 1: name
			PROC_SPACE_TERM, // 2: state
			PROC_SPACE_TERM, // 3: ppid
			PROC_SPACE_TERM, // 4: pgrp
			PROC_SPACE_TERM, // 5: session
			PROC_SPACE_TERM, // 6: tty_nr
			PROC_SPACE_TERM, // 7: tpgid
			PROC_SPACE_TERM, // 8: flags
			PROC_SPACE_TERM, // 9: minflt
			PROC_SPACE_TERM, // 10: cminflt
			PROC_SPACE_TERM, // 11: majflt
			PROC_SPACE_TERM, // 12: cmajflt
			PROC_SPACE_TERM | PROC_OUT_LONG, // 13: utime
			PROC_SPACE_TERM | PROC_OUT_LONG, // 14: stime
			PROC_SPACE_TERM, // 15: cutime
			PROC_SPACE_TERM, // 16: cstime
			PROC_SPACE_TERM, // 17: priority
			PROC_SPACE_TERM, // 18: nice
			PROC_SPACE_TERM | PROC_OUT_LONG, // 19: num_threads
	};
	/**
	 * -1 means not yet read. getNumberOfCores fills it on its first call.
	 */
	public static int CpuCores = -1;
	// Cached scaling maximum frequency of CPUs
	public static long[] MaxCpuFreq = null;

	public static long ReadScalingCurFreq(int cpu_id) {
		long res = 0;
		try (BufferedReader br = new BufferedReader(new FileReader(new File(
				String.format("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq", cpu_id))))) {
			String line = br.readLine();
			res = Long.parseLong(line);
		} catch (Exception ex) {
			android.util.Log.w("failed: ", ex.getMessage());
		}
		return res;
	}

	public static long[] ReadScalingMaxFreq() {
		// The array is sized once and then reused. Each call rereads every core and overwrites the
		// shared cache, and the returned reference is that cache. A core whose file can't be read
		// gets 0.
		if (MaxCpuFreq == null) {
			MaxCpuFreq = new long[getNumberOfCores()];
		}
		for (int i = 0; i < MaxCpuFreq.length; i++) {
			long res = 0;
			try (BufferedReader br = new BufferedReader(new FileReader(new File(
					String.format("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_max_freq", i))))) {
				String line = br.readLine();
				res = Long.parseLong(line);
			} catch (Exception ex) {
				android.util.Log.w("failed: ", ex.getMessage());
			}
			MaxCpuFreq[i] = res;
		}
		return MaxCpuFreq;
	}

	// In kHz
	public static long ReadScalingMaxFreq(int cpu_id) {
		// Returns -1 on failure, while ReadScalingCurFreq and ReadMaxFreq return 0.
		long res = -1;
		try (BufferedReader br = new BufferedReader(new FileReader(new File(
				String.format("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_max_freq", cpu_id))))) {
			String line = br.readLine();
			res = Long.parseLong(line);
		} catch (Exception ex) {
			android.util.Log.w("failed: ", ex.getMessage());
		}
		return res;
	}

	// In kHz
	public static long ReadMaxFreq(int cpu_id) {
		long res = 0;
		try (BufferedReader br = new BufferedReader(new FileReader(new File(
				String.format("/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", cpu_id))))) {
			String line = br.readLine();
			res = Long.parseLong(line);
		} catch (Exception ex) {
			android.util.Log.w("failed: ", ex.getMessage());
		}
		return res;
	}

	public static long[] ReadProctat(int[] cpu_stats_format) {
		// Sized to the whole format, but only PROC_OUT_LONG fields are written, in order. With
		// SYSTEM_CPU_FORMAT, indices 0..6 get user..softirq and index 7 stays 0.
		long[] cpu_stats = new long[cpu_stats_format.length];
		for (int ix = 0; ix < cpu_stats.length; ix++) {
			cpu_stats[ix] = 0;
		}

		final String sys_cpu_path = "/proc/stat";

		// null signals a failed read, so callers must check for it.
		if (!ReadProc(sys_cpu_path, cpu_stats_format, null, cpu_stats, null)) {
			return null;
		}
		return cpu_stats;
	}
	public static long[] ReadProcPidStat(int pid, int[] pid_format)
	{
		long[] pid_values = new long[pid_format.length];
		for (int ix = 0; ix < pid_values.length; ix++)
		{
			pid_values[ix] = 0;
		}

		// For example, pid 1234 reads /proc/1234/stat.
		final String proc_stat = "/proc/" + pid + "/stat";

		if (!ReadProc(proc_stat, pid_format, null, pid_values, null))
		{
			return null;
		}
		return pid_values;
	}
	
	// Get process CPU usage specifically
	public static double GetTopCpuUsage(int pid) {
		String pid_str = Integer.toString(pid);
		Process process = null;
		double cpuUsage = -1.0;

		try {
			// Takes the first line whose PID column is the pid, and parses its %CPU column (the
			// ninth: PID USER PR NI VIRT RES SHR S %CPU %MEM TIME+ ARGS), e.g. "12.5" gives 12.5.
			// Returns -1.0 if exec fails or no line parses.
			process = Runtime.getRuntime().exec("top -n 1");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().startsWith(pid_str + " ")) {
						String[] parts = line.trim().split("\\s+");
						// The %CPU column of the matching line is taken as the usage
						if (parts.length > 8) {
							try {
								cpuUsage = Double.parseDouble(parts[8].replace("%", ""));
								break;
							} catch (NumberFormatException nfe) {
								Log.w("CPU", "Parse failed: " + nfe.getMessage());
							}
						}
					}
				}
			} catch (Exception ex) {
				Log.w("CPU", "Failed: " + ex.getMessage());
			}
		} catch (IOException ioe) {
			Log.e("CPU", "Exec failed", ioe);
		} finally {
			if (process != null) {
				// Ends top even when reading stopped early or failed.
				process.destroy();
			}
		}

		return cpuUsage;
	}
	
	// Get cpu usages with /proc/pid/stat and top
	public static String GetProcPidUsage(int pid){
		long pidcpu[] = ReadProcPidStat(pid, PROCESS_STATE_STATS_FORMAT );
		if (pidcpu == null || pidcpu.length == 0) {
			return "GetProcPidUsage:None";
		}
		// PROCESS_STATE_STATS_FORMAT outputs only utime, stime and num_threads, which land in
		// indices 0, 1 and 2.
		long utime = pidcpu[0];
		long stime = pidcpu[1];
		// This spawns top on the calling thread and blocks while its output is read.
		double topcpu = GetTopCpuUsage(pid);
		
		String frompidstat = "From /proc/" + pid + "/stat:";
		String values = " utime:" + utime + " stime: " + stime + " usage(top) " + topcpu;
		return frompidstat + values;
	}

	public static int getNumberOfCores() {
		// Cached after the first call, so later changes in availableProcessors are not seen.
		if (CpuCores > 0) {
			return CpuCores;
		}
		int ncores = Runtime.getRuntime().availableProcessors();
		CpuCores = ncores;
		return ncores;
	}

	// Counts the cpuN entries under /sys/devices/system/cpu/
	private static int getNumCoresOldPhones() {
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");

			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					//Check if filename is "cpu", followed by one or more digits
					if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}
			}

			File[] files = dir.listFiles(new CpuFilter());
			// If the directory can't be listed, listFiles returns null and the resulting exception
			// is caught, giving 1.
			return files.length;
		} catch (Exception e) {
			return 1;
		}
	}

	/** Read file whose content will be terminated by NULL **/
	public static String readNullSeparatedFile(String fileName) {
		String procLine = readSingleLineProcFile(fileName);
		if (procLine == null) {
			return null;
		}

		// This multi-line proc file is parsed as a single giant line, which is '\0' separated.
		// The same line may also be terminated by [\0]\0.
		int boundary = procLine.indexOf("\0\0");
		if (boundary != -1) {
			procLine = procLine.substring(0, boundary);
		}

		return procLine.replace('\0', ' ');
	}

	/** Read a /proc/_/status file and return the UID designated by the given key. */
	public static final int getUidForPid(int pid) {
		long outNum[] = new long[1];
		outNum[0] = -1;
		// The -1 preset is what the caller gets if the read writes nothing or fails.
		ReadProcLines("/proc/" + pid + "/status", new String[] { "Uid:" }, outNum);
		return (int) outNum[0];
	}
	
	/**
	 * Reads a single-line proc file. The content is read up to the first line feed, which is not returned.
	 */
	public static String readSingleLineProcFile(String filename) {
		return readTerminatedProcFile(filename, (byte) '\n');
	}

	/**
	 * Reads a file that is terminated by the specified byte. The entire content of the file is read and returned (except
	 * for the terminating byte).
	 */
	public static String readTerminatedProcFile(String filename, byte terminator) {

		// Allow disk reads on the calling thread while the file is read.
		StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
		try {
			return readTerminatedProcFileInternal(filename, terminator);
		} finally {
			// Restores the caller's policy even when the read throws.
			StrictMode.setThreadPolicy(savedPolicy);
		}
	}

	/**
	 * Internal helper function for reading a file terminated by the given byte.
	 */
	private static String readTerminatedProcFileInternal(String filename, byte terminator) {
		final int READ_SIZE = 1024;
		try (FileInputStream fin = new FileInputStream(filename)) {
            byte[] buf = new byte[READ_SIZE];
            ByteArrayOutputStream baos = null;
            boolean found = false;
            do {
                int read = fin.read(buf);
                // At end of file without a terminator, the bytes read so far are returned. An
                // empty file returns "".
                if (read <= 0) {
                    break;
                }
                int terminatorPos = -1;
                for (int i = 0; i < read; i++) {
                    if (buf[i] == terminator) {
                        terminatorPos = i;
                        break;
                    }
                }
                found = terminatorPos != -1;
                // If the terminator is in the first 1024-byte chunk, the text is returned without
                // buffering.
                if (found && baos == null) {
                    return new String(buf, 0, terminatorPos);
                }
                if (baos == null) {
                    baos = new ByteArrayOutputStream(1024);
                }
                // Only bytes before the terminator are kept, and the rest of the file is never
                // read.
                baos.write(buf, 0, found ? terminatorPos : read);
            } while (!found);
            return baos == null ? "" : baos.toString();
        } catch (IOException e) {
            return null;
        }
	}
}
