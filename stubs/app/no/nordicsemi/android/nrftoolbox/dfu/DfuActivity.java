/*
 * Stand-in for Nordic's no.nordicsemi.android.nrftoolbox.dfu.DfuActivity, the firmware update
 * over the air screen of nRF Toolbox (no registry serves it). A plain screen that only says it
 * stands in for the firmware update and closes on its button; it updates no device.
 */
package no.nordicsemi.android.nrftoolbox.dfu;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DfuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Firmware update (DFU) is not available in this build: this screen stands in"
                + " for it and does not update the device.");
        layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }
}
