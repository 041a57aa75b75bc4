/*
 * Feeds a list view with Bluetooth devices found by a scan, one row per device showing its name
 * and address. The owner passes a list at construction, may replace it with a copy through
 * setDeviceList, and can empty it with clearDeviceList; both paths ask the view to redraw.
 */
package com.zendera.powerbeats.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;

import java.util.ArrayList;
import java.util.List;

/****
 * BLE 蓝牙设备搜索ListAdapter
 */

public class ListAdapter extends BaseAdapter
{
	/**
	 * Must be non-null before the view asks for a count or a row, because getCount and getView
	 * read it without a check.
	 */
	public List<BluetoothDevice> bluelist = null;
	private Context context;
    private View view;
    private TextView ble_Address;
    private TextView ble_Name;
    
    public ListAdapter(List<BluetoothDevice> bluelist, Context context) {
        this.context = context;
        this.bluelist = bluelist;
    }
    //将扫描到的device列表复制到bluelist中
    public void setDeviceList(ArrayList<BluetoothDevice> mdeviceList)
    {
    	if(mdeviceList!=null)
    	{
		// Keeps a shallow copy, so later changes to the scanner's list do not show until this is
		// called again; a null argument is ignored and triggers no redraw.
		this.bluelist = (ArrayList<BluetoothDevice>)mdeviceList.clone();
    	notifyDataSetChanged();
    	}
    }
    //刷新数据前，先清空bluelist
    public void clearDeviceList()
    {
    	if(bluelist!=null)
    	{
    	      // Clears whichever list is held at the time: either the one given to the
    	      // constructor, which the caller also sees, or the copy made by setDeviceList.
    	      bluelist.clear();
    	}
    	notifyDataSetChanged();      
    }
    // 重写方法
    @Override
    public int getCount() {
        return this.bluelist.size();
    }

    @Override
    public Object getItem(int index) {
        return this.bluelist.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            this.view = LayoutInflater.from(this.context).inflate(
                    R.layout.ble_item, null);
        } else {
            this.view = convertView;
        }
        ble_Address = (TextView) this.view.findViewById(R.id.ble_Address);
        ble_Name = (TextView) this.view.findViewById(R.id.ble_Name);
        BluetoothDevice mdevice = bluelist.get(position);
        String deviceName = mdevice.getName();
        if (deviceName != null && deviceName.length() > 0)
        {
        	ble_Name.setText(deviceName);
        }
        else
        {
        	ble_Name.setText(R.string.unknown_device);
        }
        ble_Address.setText(mdevice.getAddress());
        return this.view;
    }

}
