/*
 * Replaces the application class in tests: turns on the BLE system feature and binds services
 * through TestApp before the normal onCreate runs.
 */
package com.zendera.powerbeats.application;

import android.content.pm.PackageManager;

import com.zendera.powerbeats.TestApp;

import org.robolectric.Shadows;

/**
 * Robolectric 用它代替 PowerbeatsApplication: 先把被绑定的服务接上, 再照常启动
 */
public class TestPowerbeatsApplication extends PowerbeatsApplication {
	@Override
	public void onCreate() {
		// 测试的"手机"支持低功耗蓝牙
		Shadows.shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		TestApp.bindServices(this);
		super.onCreate();
	}
}
