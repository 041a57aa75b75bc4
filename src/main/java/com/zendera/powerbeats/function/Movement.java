/*
 * Builds the default exercise page inside the given container. It inflates the layout and shows
 * the connection state, the chosen movement type and subtype, and totals read from the i_data
 * table. The select button opens MovementSelectType for a result, and the start button launches
 * MovementRunActivtiy. A broadcast receiver, registered once on the application context, also
 * launches that activity when its action arrives, copying the broadcast's extras. setState and
 * setMovementTitle keep the state line current.
 */
package com.zendera.powerbeats.function;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.app.MainActivity;
import com.zendera.powerbeats.app.MovementRunActivtiy;
import com.zendera.powerbeats.app.MovementSelectType;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.db.CommonDBM;

/**
 * 运动 (主界面默认页): 选择目标, 开始跑步, 显示累计数据
 */
public class Movement implements View.OnClickListener {

	/**
	 * Static so the receiver is registered only once per process, however many times this page is
	 * rebuilt.
	 */
	private static BroadcastReceiver pkReceiver;

	private MainActivity context;
	private BluetoothAdapter btAdapter;
	private TextView tv_state, tv_type, tv_date, tv_km, tv_cal, tv_count;

	public Movement(MainActivity context, LinearLayout body, BluetoothAdapter btAdapter) {
		this.context = context;
		this.btAdapter = btAdapter;
		// Clears whatever page the container held before adding this one.
		body.removeAllViews();
		View view = CommonM.setView(context, R.layout.movement_start);
		body.addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		tv_state = (TextView) view.findViewById(R.id.movement_state);
		tv_type = (TextView) view.findViewById(R.id.movement_type);
		tv_date = (TextView) view.findViewById(R.id.movement_date);
		tv_km = (TextView) view.findViewById(R.id.movement_km);
		tv_cal = (TextView) view.findViewById(R.id.movement_cal);
		tv_count = (TextView) view.findViewById(R.id.movement_count);
		((Button) view.findViewById(R.id.movement_select)).setOnClickListener(this);
		((Button) view.findViewById(R.id.movement_start)).setOnClickListener(this);
		setMovementTitle(MainActivity.connectState);
		setMovementType(MovementRunActivtiy.getMovementTypeSring(context,
				MovementSelectType.movementType), MovementRunActivtiy.getMovementTypeSubSting(
				context, MovementSelectType.movementType, MovementSelectType.movementTypeSub));
		// The application context keeps the receiver registered after MainActivity goes away.
		registerPk(context.getApplicationContext());
		MovementStart();
	}

	/**
	 * 比赛页发出的"开始PK"广播: 带着比赛类型开始跑步
	 */
	private static void registerPk(Context app) {
		if (pkReceiver != null) {
			return;
		}
		pkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Intent run = new Intent(context, MovementRunActivtiy.class);
				run.putExtras(intent);
				// Needed because the receiver's context is not an activity.
				run.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PowerbeatsApplication.isBeingMovement = true;
				context.startActivity(run);
			}
		};
		app.registerReceiver(pkReceiver, new IntentFilter("com.qiwo.bhald.action.pk"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.movement_select:
			context.startActivityForResult(new Intent(context, MovementSelectType.class), 88);
			break;
		case R.id.movement_start:
			PowerbeatsApplication.isBeingMovement = true;
			context.startActivity(new Intent(context, MovementRunActivtiy.class));
			break;
		default:
			break;
		}
	}

	/**
	 * 刷新累计的运动数据
	 */
	public void MovementStart() {
		// count(*) always yields one row, so moveToFirst succeeds even on an empty table.
		Cursor c = new CommonDBM(context).querySqlData(
				"select count(*), sum(i_distance), sum(i_calories) from i_data");
		if (c.moveToFirst()) {
			tv_count.setText(c.getInt(0) + "");
			// The distance sum is divided by 1000 and shown with two decimals; for example, 12340
			// gives 12.34.
			tv_km.setText(String.format("%.2f", c.getDouble(1) / 1000));
			tv_cal.setText(c.getInt(2) + "");
		}
		c.close();
	}

	public void setMovementTitle(boolean connected) {
		tv_state.setText(context.getString(connected ? R.string.Connect : R.string.pleass_pair));
	}

	public void setMovementType(String type, String date) {
		tv_type.setText(type);
		tv_date.setText(date);
	}

	/**
	 * 手环的实时数据 (112: 第13字节是运动状态) 或电量更新后
	 */
	public void setState(int uuid, String data) {
		if (uuid == 112 && data != null) {
			// data holds space-separated hex bytes. Token 12, the 13th byte, is parsed in base 16
			// and matched against the run and walk constants; any other value shows stop. Fewer
			// than 13 tokens or a non-hex token would throw here.
			int type = Integer.parseInt(data.split(" ")[12], 16);
			tv_state.setText(type == MovementRunActivtiy.MOVEMENTRUN ? R.string.run
					: type == MovementRunActivtiy.MOVEMENTWALK ? R.string.walking : R.string.stop);
		} else {
			// For other updates, the page shows connected only when the flag is set and the
			// adapter exists and is enabled.
			setMovementTitle(MainActivity.connectState && btAdapter != null && btAdapter.isEnabled());
		}
	}
}
