/*
 * A bound service that samples device status on one background thread. onCreate opens fixed sysfs
 * and proc files that stay open for the service's life. It also starts one reusable status intent
 * holding the core count and total memory. startPolling queues PollTask on the executor.
 * collectStats refreshes the intent's extras from battery, clock, temperature, voltage, per-core
 * frequency, GPU, CPU load and memory sources, then posts to the main thread, where notifyFragment
 * passes the intent to the DeviceStatus fragment.
 */
package com.quametia.trickstermod.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.quametia.trickstermod.DebugLog;
import com.quametia.trickstermod.SysFiles;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.tool.DeviceStatus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServiceMonitorDevice extends Service {

	private final IBinder binder = new MonitorBinder(this);

	private RandomAccessFile minFreqFile;
	private RandomAccessFile maxFreqFile;
	private RandomAccessFile gpuFreqFile;
	private RandomAccessFile maxGpuFreqFile;
	private RandomAccessFile gpuOcFile;
	private RandomAccessFile cpuStatFile;
	private RandomAccessFile memInfoFile;

	private PollTask pollTask = new PollTask(this);
	/**
	 * A single worker thread means queued polls run one after another and never overlap on the
	 * shared files or statusIntent.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private static final File cpuDirectory = new File("/sys/devices/system/cpu");
	private static final CoreDirFilter sampler = new CoreDirFilter();

	/**
	 * Core directory names are listed once, at class load, and shared by every instance; their
	 * count becomes num_of_cores.
	 */
	private static final String[] cpuIds = cpuDirectory.list(sampler);
	private static final String freqPath = File.separator + "cpufreq" + File.separator + "scaling_cur_freq";

	private Intent statusIntent;

	/**
	 * Both values persist between samples, so a source that fails to read keeps its last value.
	 */
	private int cpuTemp = 0;
	private int gpuOverclock = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		DebugLog.log("Start monitoring service");

		minFreqFile = SysFiles.open("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
		maxFreqFile = SysFiles.open("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
		gpuFreqFile = SysFiles.open("/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpuclk");
		maxGpuFreqFile = SysFiles.open("/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/max_gpuclk");
		gpuOcFile = SysFiles.open("/sys/devices/system/cpu/cpu0/cpufreq/gpu_oc");
		cpuStatFile = SysFiles.open("/proc/stat");
		memInfoFile = SysFiles.open("/proc/meminfo");

		statusIntent = new Intent("device_state");
		statusIntent.putExtra("num_of_cores", cpuIds.length);

		// Takes the token at index 1 of the split meminfo text as the total; a parse failure just
		// leaves mem_total out.
		try { statusIntent.putExtra("mem_total", Integer.parseInt(SysFiles.SEPARATOR.split(SysFiles.readFile("/proc/meminfo"))[1])); } catch (Exception e) {}
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts a running poll; the sleep in readCpuUsage then throws, and
		// collectStats returns without posting.
		executor.shutdownNow();

		SysFiles.close(minFreqFile);
		SysFiles.close(maxFreqFile);
		SysFiles.close(gpuFreqFile);
		SysFiles.close(maxGpuFreqFile);
		SysFiles.close(gpuOcFile);
		SysFiles.close(cpuStatFile);
		SysFiles.close(memInfoFile);

		DebugLog.log("Stop monitoring service");

		super.onDestroy();
	}

	public void startPolling() {
		executor.execute(pollTask);
	}

	final void collectStats() {

		// A null receiver returns the current sticky battery broadcast without registering
		// anything.
		Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		statusIntent.putExtra("temperature", intent.getIntExtra("temperature", -1));
		statusIntent.putExtra("health", intent.getIntExtra("health", -1));

		// clock
		try { statusIntent.putExtra("min_freq", Integer.parseInt(SysFiles.readLine(minFreqFile)) / 1000); } catch (Exception e) {}
		try { statusIntent.putExtra("max_freq", Integer.parseInt(SysFiles.readLine(maxFreqFile)) / 1000); } catch (Exception e) {}

		// temperature
		try { cpuTemp = Integer.parseInt(SysFiles.readFile("/sys/devices/platform/omap/omap_temp_sensor.0/temperature")); } catch (Exception e) {} // OMAP
		try { cpuTemp = Integer.parseInt(SysFiles.readFile("/sys/kernel/debug/tegra_thermal/temp_tj")); } catch (Exception e) {} // Tegra
		try { cpuTemp = Integer.parseInt(SysFiles.readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp")); } catch (Exception e) {}
		try { cpuTemp = Integer.parseInt(SysFiles.readFile("/sys/class/thermal/thermal_zone0/temp")); } catch (Exception e) {}
		try { cpuTemp = Integer.parseInt(SysFiles.readFile("/sys/class/thermal/thermal_zone1/temp")); } catch (Exception e) {}
		try { cpuTemp = Integer.parseInt(SysFiles.readFile("/sys/devices/platform/s5p-tmu/curr_temp")); } catch (Exception e) {}

		// Evens out the sensor scales: 45000, 450 and 45 all post 45. Zero or a negative reading
		// posts nothing, leaving the previous extra in place.
		if (cpuTemp > 1000) { statusIntent.putExtra("cpu_temp", cpuTemp / 1000); }
		else if (cpuTemp > 100) { statusIntent.putExtra("cpu_temp", cpuTemp / 10); }
		else if (cpuTemp > 0) { statusIntent.putExtra("cpu_temp", cpuTemp); }

		// voltage
		try { statusIntent.putExtra("core_vol", Integer.parseInt(SysFiles.readFile("/sys/kernel/debug/voltage/vdd_core/curr_calibrated_volt")) / 1000); } catch (Exception e) {}
		try { statusIntent.putExtra("iva_vol", Integer.parseInt(SysFiles.readFile("/sys/kernel/debug/voltage/vdd_iva/curr_calibrated_volt")) / 1000); } catch (Exception e) {}
		try { statusIntent.putExtra("mpu_vol", Integer.parseInt(SysFiles.readFile("/sys/kernel/debug/voltage/vdd_mpu/curr_calibrated_volt")) / 1000); } catch (Exception e) {}

		// frequency
		int[] cpuFreqs = new int[cpuIds.length];
		// A core whose frequency file cannot be read keeps 0 in its slot.
		for (int i = 0; i < cpuIds.length; i++) {
			try { cpuFreqs[i] = Integer.parseInt(SysFiles.readFile(cpuDirectory + File.separator + cpuIds[i] + freqPath)) / 1000; } catch (Exception e) {}
		}
		statusIntent.putExtra("core_speeds", cpuFreqs);

		// GPU
		try { statusIntent.putExtra("gpu_freq", new int[] { Integer.parseInt(SysFiles.readLine(gpuFreqFile)) / 1000000, Integer.parseInt(SysFiles.readLine(maxGpuFreqFile)) / 1000000}); } catch (Exception e) {}
		try { gpuOverclock = Integer.parseInt(SysFiles.readLine(gpuOcFile)); } catch (Exception e) {}
		try { 
			int gpuTmp =  Integer.parseInt(SysFiles.readFile("/sys/kernel/debug/clock/3d/rate")) / 1000000;
			// gpuOverclock keeps the larger of the gpu_oc value and the current rate. For example,
			// 400 and a rate of 450 give 450 and post {450, 450}.
			if (gpuTmp > gpuOverclock) { gpuOverclock = gpuTmp; }
			statusIntent.putExtra("gpu_freq", new int[] { gpuTmp, gpuOverclock });
		} catch (Exception e) {}

		// cpu usage
		try { statusIntent.putExtra("cpu_usage", readCpuUsage(cpuStatFile)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; } catch (IOException e) {}

		// memory usage
		try { statusIntent.putExtra("mem_used", readMemUsed(memInfoFile)); } catch (Exception e) {}

		postStats();
	}

	/**
	 * Measures load over a 360 ms window from two reads of the first stat line. Tokens 1, 2, 3, 5,
	 * 6 and 7 count as busy and token 4 as idle.
	 */
	private int readCpuUsage(RandomAccessFile file) throws IOException, InterruptedException {

		String stat = SysFiles.readLine(file);
		String[] cpuTokens = SysFiles.SEPARATOR.split(stat);
		if (cpuTokens.length < 7) {
			throw new IOException("Error parsing cpu stat file");
		}

		long cpuUsage = Long.parseLong(cpuTokens[1]) + Long.parseLong(cpuTokens[2]) + Long.parseLong(cpuTokens[3]) + Long.parseLong(cpuTokens[5]) + Long.parseLong(cpuTokens[6]) + Long.parseLong(cpuTokens[7]);
		long cpuIdle = Long.parseLong(cpuTokens[4]);

		Thread.sleep(360);

		stat = SysFiles.readLine(file);
		cpuTokens = SysFiles.SEPARATOR.split(stat);
		if (cpuTokens.length < 7) {
			throw new IOException("Error parsing cpu stat file");
		}

		long cpuUsage2 = Long.parseLong(cpuTokens[1]) + Long.parseLong(cpuTokens[2]) + Long.parseLong(cpuTokens[3]) + Long.parseLong(cpuTokens[5]) + Long.parseLong(cpuTokens[6]) + Long.parseLong(cpuTokens[7]);
		long cpuIdle2 = Long.parseLong(cpuTokens[4]);

		// For example, busy rising by 90 and idle by 270 gives 90/360, so 25. If neither total
		// changed, 0/0 is NaN and Math.round returns 0.
		return Math.round(((float) (cpuUsage2 - cpuUsage) / ((cpuUsage2 + cpuIdle2) - (cpuUsage + cpuIdle))) * 100);
	}

	/**
	 * Rewinds and scans to the first line starting with "Active:", returning its token at index 1.
	 * With no such line, readLine reaches end of file and the exception is caught in collectStats,
	 * leaving mem_used unchanged.
	 */
	private int readMemUsed(RandomAccessFile file) throws IOException {

		file.seek(0);

		String line;
		do { line = file.readLine(); } while (!line.startsWith("Active:"));

		return Integer.parseInt(SysFiles.SEPARATOR.split(line)[1]);
	}

	private void postStats() {
		// Stats are collected on the executor thread, so StatsPoster is run through a main-looper
		// Handler to reach the UI thread.
		new Handler(getMainLooper()).post(new StatsPoster(this));
	}

	final void notifyFragment() {
		TrApp app = TrApp.instance;
		Fragment fragment = app.getCurrentFragment();
		DeviceStatus status = (DeviceStatus) app.findFragment(DeviceStatus.class.getSimpleName());
		// Updates only when a current fragment exists, j() returns true and a DeviceStatus
		// fragment is found. The same statusIntent object is passed on every update.
		if (fragment != null && fragment.j() && status != null) {
			status.updateStatus(statusIntent);
		}
	}
}
