package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import apps.utils.update.FirmwareUpdateManager;

import com.prilavik.w03.R;

import no.nordicsemi.android.nrftoolbox.dfu.DfuActivity;

/**
 * Offered by DeviceSearchingActivity (for result) when the cloud's firmware is newer than the
 * watch's. Update checks the cloud and downloads the file with FirmwareUpdateManager, then opens
 * DfuActivity and returns RESULT_OK. Declining (Later or return) returns RESULT_CANCELED, on which
 * binding goes on; so does Back, whose default result is RESULT_CANCELED.
 */
public class UpdateFirmware extends Activity {
    private static final String TAG = "UpdateFirmware";
    private Button btn_update;
    private Button btn_later;
    private TextView tv_title;
    private FirmwareUpdateManager mFirmwareUpdateManager;

    /**
     * Gets FirmwareUpdateManager's messages; DOWNLOAD_FINISH carries the saved file's path.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FirmwareUpdateManager.DOWNLOAD_FINISH:
                Log.d(TAG, "firmware downloaded: " + msg.obj);
                Intent intent = new Intent(UpdateFirmware.this, DfuActivity.class);
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_firmware_view);
        tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText(getString(R.string.update_firmware_title));
        btn_update = (Button) findViewById(R.id.btn_update);
        btn_later = (Button) findViewById(R.id.btn_later);
        mFirmwareUpdateManager = new FirmwareUpdateManager(this, this, mHandler);
        btn_update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFirmwareUpdateManager.Start_update();
            }
        });
        btn_later.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                decline();
            }
        });
    }

    /**
     * Returns RESULT_CANCELED, so DeviceSearchingActivity goes on binding.
     */
    private void decline() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void btn_return_clicked(View view) {
        decline();
    }
}
