package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prilavik.w03.R;

/**
 * Pairing step before the device search: asks for Bluetooth to be turned on when it is off, then
 * opens DeviceSearchingActivity. When Bluetooth is on already, the Next button opens it.
 */
public class TurnOnBluetoothActivity extends Activity {
    private static final String TAG = "TurnOnBluetoothActivity";
    private static final int REQUEST_ENABLE_BT = 4111;
    private Button btn_next;
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.turn_on_bluetooth_view);
        tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText(getString(R.string.binddevice));
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSearch();
            }
        });

        BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    private BluetoothAdapter getBluetoothAdapter() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Opens the device search when Bluetooth is on; otherwise asks for it again.
     */
    private void openSearch() {
        BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }
        startDeviceSearching();
    }

    private void startDeviceSearching() {
        Intent mIntent = new Intent(TurnOnBluetoothActivity.this, DeviceSearchingActivity.class);
        startActivity(mIntent);
        // DeviceSearchingActivity's return starts this screen again, so this one is finished.
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode=" + requestCode + " resultCode=" + resultCode);
        // Refusing shows a hint and keeps the screen; accepting goes on to the search.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
        } else {
            if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
                startDeviceSearching();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void btn_return_clicked(View view) {
        finish();
    }
}
