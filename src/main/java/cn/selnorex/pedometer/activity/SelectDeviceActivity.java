/*
 * Lets the user pick which band model to bind: tapping one of five rows stores a fixed model label
 * in the shared PublicData.selectDeviceName, then opens TurnOnBluetoothActivity and closes this
 * screen. Later screens read that shared field, so the label must be set before the next activity
 * starts.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.utils.PublicData;

import com.prilavik.w03.R;

public class SelectDeviceActivity extends Activity implements View.OnClickListener{

	private RelativeLayout layout_l39;
	private RelativeLayout layout_l28h;
	private RelativeLayout layout_w01;
	private RelativeLayout layout_l30d;
	private RelativeLayout layout_l28t;
	private TextView tv_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_device);
		tv_title = (TextView) findViewById(R.id.title);
		tv_title.setText(getString(R.string.binddevice));
		layout_l39 = (RelativeLayout) findViewById(R.id.layout_l39);
		layout_l28h = (RelativeLayout) findViewById(R.id.layout_l28h);
		layout_w01 = (RelativeLayout) findViewById(R.id.layout_w01);
		layout_l30d  = (RelativeLayout) findViewById(R.id.layout_l30d);
		layout_l28t = (RelativeLayout) findViewById(R.id.layout_l28t);
		layout_l39.setOnClickListener(this);
		layout_l28h.setOnClickListener(this);
		layout_w01.setOnClickListener(this);
		layout_l30d.setOnClickListener(this);
		layout_l28t.setOnClickListener(this);
	}

	/**
	 * Inflates the options menu; its settings item is consumed without any action.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_select_device, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// An id not listed here leaves any previous label in place, yet still moves on to the
		// Bluetooth screen.
		switch(v.getId()){
			case R.id.layout_l39:
				PublicData.selectDeviceName = "ZeFit2 Pulse";
			break;
			case R.id.layout_l28h:
				PublicData.selectDeviceName = "SWIPE";
			break;
			case R.id.layout_l30d:
				PublicData.selectDeviceName = "skmei";
			break;
			case R.id.layout_w01:
				PublicData.selectDeviceName = "TIME";
			break;

			case R.id.layout_l28t:
				PublicData.selectDeviceName = "BASIC";
			break;

		}
		// Finishing after starting the next screen keeps the picker off the back stack, so Back
		// from the Bluetooth screen does not return here.
		Intent intent = new Intent(this,TurnOnBluetoothActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Closes the picker without choosing, so the shared label keeps whatever value it had.
	 */
	public void btn_return_clicked(View view){
		finish();
	}
}
