package com.zendera.powerbeats.application;

import com.zendera.powerbeats.TestApp;

/**
 * Robolectric 用它代替 PowerbeatsApplication: 先把被绑定的服务接上, 再照常启动
 */
public class TestPowerbeatsApplication extends PowerbeatsApplication {
	@Override
	public void onCreate() {
		TestApp.bindServices(this);
		super.onCreate();
	}
}
