/*
 * Runs a BLE scan while the screen is open and lists each distinct device found. Tapping a device
 * stops the scan and finishes with its address under "address" and result code
 * MainActivity.STR_RESULT. onDestroy stops the scan on every exit path.
 */
package com.zendera.powerbeats.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zendera.powerbeats.adapter.ListAdapter;

import java.util.ArrayList;

/**
 * 扫描手环, 选中后把地址返回给主界面
 */
public class BLEScanlistActivity extends Activity implements BluetoothAdapter.LeScanCallback {
	private BluetoothAdapter btAdapter;
	/**
	 * Shared with the ListAdapter as its backing list; only onLeScan adds to it, and it does so on
	 * the UI thread.
	 */
	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private ListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ble_scanlist);
		btAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		adapter = new ListAdapter(devices, this);
		ListView list = (ListView) findViewById(R.id.ble_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				btAdapter.stopLeScan(BLEScanlistActivity.this);
				Intent intent = new Intent();
				intent.putExtra("address", devices.get(position).getAddress());
				setResult(MainActivity.STR_RESULT, intent);
				finish();
			}
		});
		findViewById(R.id.ble_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Starts only after the list and adapter exist, because results feed into devices straight
		// away.
		btAdapter.startLeScan(this);
	}

	@Override
	public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Scan callbacks may arrive off the main thread, so the list change and the refresh are
		// posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// BluetoothDevice equality compares addresses, so a device that advertises
				// repeatedly is added only once.
				if (!devices.contains(device)) {
					devices.add(device);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Only an item click stops the scan earlier, so this covers back presses and any other way
		// the screen finishes.
		btAdapter.stopLeScan(this);
		super.onDestroy();
	}
}
