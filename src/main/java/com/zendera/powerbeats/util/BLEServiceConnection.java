/*
 * Binds to BluetoothLeService. When the service connects, it unwraps the LocalBinder, calls
 * initialize and, if an address was supplied, connects to that device. getBluetoothLeService
 * returns null before the first connection and after a disconnect.
 */
package com.zendera.powerbeats.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zendera.powerbeats.server.BluetoothLeService;

public class BLEServiceConnection implements ServiceConnection
{
	private static final String Tag="BLEServiceConnection" ;
	/**
	 * An empty string means no automatic connect; the no-argument constructor leaves it that way.
	 */
	private String mDeviceAddress = "";
	// BLE服务
	private BluetoothLeService mBluetoothLeService;
	public BLEServiceConnection()
	{
		Log.v("Tag", "BLEServiceConnection") ;
	}
	public BLEServiceConnection(String address)
	{
		Log.v("Tag", "BLEServiceConnection") ;
		this.mDeviceAddress=address ;
	}
	@Override
	public void onServiceConnected(ComponentName componentName,
			IBinder service)
	{
		Log.e("", "获取绑定的service");
		mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
				.getService();

		// initialize runs before connect, so the service is set up before any device connection is
		// attempted.
		mBluetoothLeService.initialize();

		// 有设备地址时自动连接该设备
		if (!mDeviceAddress.equals(""))
		{
			mBluetoothLeService.connect(mDeviceAddress);
		}
		return;
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName)
	{
		mBluetoothLeService = null;
	}
	public BluetoothLeService getBluetoothLeService()
	{
		Log.v("Tag", "BLEServiceConnection") ;
		return mBluetoothLeService ;
	}
	
	
	
}
