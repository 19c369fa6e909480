/*
 * Tracks Wi-Fi scan state: the constructor gets the Wi-Fi system service, reads the scan interval
 * from the strategy and registers a scan-results receiver, which onDestroy unregisters. pauseScan
 * and resumeScan only flip a flag.
 */
package com.valneria.apm.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.valneria.apm.apm.ScanControl;
import com.valneria.apm.cloudcontrol.APMCCStrategy;
import com.valneria.apm.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiScanner implements ScanControl {
	/**
	 * Volatile, so a change made by pauseScan or resumeScan is seen by other threads without
	 * locking.
	 */
	private volatile boolean scanEnabled = true;
	private volatile boolean scanRunning = false;
	
	private final WifiManager wifiManager;
	Context context = null;
	
	private long lastScanTime = 0;
	private int wifiScanInterval;
	
	private ExecutorService scanExecutor = Executors.newSingleThreadExecutor(new ScanThreadFactory(this));
	
	BroadcastReceiver scanReceiver = new ScanResultReceiver(this);
	
	public WifiScanner(Context context, APMCCStrategy ccStrategy) {
		this.context = context;
		this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiScanInterval = ccStrategy.getWifiScanInterval();
		
		IntentFilter scanFilter = new IntentFilter();
		scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Registering here means each instance needs an onDestroy call to release the receiver
		// from the context.
		this.context.registerReceiver(scanReceiver, scanFilter);
	}
	
	public void prepare() {
		
	}
	
	@Override
	public void onDestroy() {
		// Unregistering a receiver that is no longer registered, as on a second onDestroy, throws
		// IllegalArgumentException; the catch logs it instead.
		try {
			if (context != null && scanReceiver != null) {
				context.unregisterReceiver(scanReceiver);
			}
		} catch (Exception e) {
            Logger.error("unregister error: " + e.getMessage());
		}
	}
	
	@Override
	public void pauseScan() {
		scanEnabled = false;
	}

	@Override
	public void resumeScan() {
		scanEnabled = true;
	}

}
