package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import apps.utils.ConfigHelper;

import com.prilavik.w03.R;

/**
 * Start screen (the launcher). With a stored login it goes on to LoginActivity at once, which logs
 * in by itself. With the int extra "noautologin" = 1 (LoginActivity's return button) it stays and
 * waits for the Login button.
 */
public class WelcomeActivity extends Activity {
    private static final String TAG = "WelcomeActivity";
    private Button btn_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_view);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        int noAutoLogin = getIntent().getIntExtra("noautologin", 0);
        if (noAutoLogin != 1) {
            String share_login_username = (String) ConfigHelper.getSharePref(this,
                    "setting", "login_username_key", ConfigHelper.DATA_STRING);
            String share_login_password = (String) ConfigHelper.getSharePref(this,
                    "setting", "login_password_key", ConfigHelper.DATA_STRING);
            if (!"".equals(share_login_username) && !"".equals(share_login_password)) {
                Log.d(TAG, "stored login found, go on to login");
                startLogin();
            }
        }
    }

    /**
     * Opens LoginActivity. This screen is finished, since LoginActivity's return button starts a
     * new one.
     */
    private void startLogin() {
        Intent mIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
        startActivity(mIntent);
        finish();
    }
}
