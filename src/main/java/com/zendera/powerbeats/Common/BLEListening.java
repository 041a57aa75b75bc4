/*
 * Wraps a BluetoothLeService to act on one band characteristic found by its service and
 * characteristic strings. It can either subscribe to or read that characteristic, or write a
 * command byte array to it. Both paths return false when the lookup finds nothing; otherwise they
 * return whatever the service call returns.
 */
package com.zendera.powerbeats.Common;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zendera.powerbeats.server.BluetoothLeService;

/**
 * 对手环的一个特征值: 打开通知/读取, 或写入指令
 */
public class BLEListening {
	private BluetoothLeService mBluetoothLeService;

	public BLEListening(BluetoothLeService service) {
		this.mBluetoothLeService = service;
	}

	/**
	 * 可通知的特征值打开通知, 否则读一次
	 */
	public boolean ChangeListening(String service, String characteristic) {
		BluetoothGattCharacteristic c = mBluetoothLeService.getCharacteristic(
				service, characteristic);
		if (c == null) {
			return false;
		}
		// PROPERTY_NOTIFY is a bit flag inside the properties mask. A characteristic that supports
		// notify gets a subscription, even if it is also readable.
		if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			return mBluetoothLeService.setCharacteristicNotification(c);
		}
		return mBluetoothLeService.readCharacteristic(c);
	}

	/**
	 * 向手环写入指令
	 */
	public boolean ChangeStepGauge(String service, String characteristic,
			byte[] value) {
		BluetoothGattCharacteristic c = mBluetoothLeService.getCharacteristic(
				service, characteristic);
		if (c == null) {
			return false;
		}
		// writeCharacteristic takes only the characteristic, so the payload must be stored on it
		// before the call.
		c.setValue(value);
		return mBluetoothLeService.writeCharacteristic(c);
	}
}
