package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prilavik.w03.R;

/**
 * First step of setting up a new watch when none is bound: tells the user to turn the watch on.
 * Next opens SelectDeviceActivity to pick the model.
 */
public class TurnOnZefit extends Activity {
    private static final String TAG = "TurnOnZefit";
    private Button btn_next;
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.turn_on_zefit_view);
        tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText(getString(R.string.binddevice));
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TurnOnZefit.this, SelectDeviceActivity.class);
                startActivity(intent);
                // Like the later pairing steps, this one leaves the back stack when moving on.
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });
    }

    public void btn_return_clicked(View view) {
        finish();
    }
}
