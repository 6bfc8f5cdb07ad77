package cn.selnorex.pedometer.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.prilavik.w03.R;

/**
 * About the app (AdvancedActivity's about row): hosts the HelpActivity fragment, which shows the
 * app and firmware versions, the watch id, and the FAQ, terms and contact rows.
 */
public class AboutAppActivity extends FragmentActivity {
    private static final String TAG = "AboutAppActivity";
    private HelpActivity helpFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_app_view);
        // After a re-creation the fragment manager has restored the fragment already.
        helpFragment = (HelpActivity) getSupportFragmentManager().findFragmentById(R.id.about_app_content);
        if (helpFragment == null) {
            helpFragment = new HelpActivity();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.about_app_content, helpFragment).commit();
        }
    }

    /**
     * The return button in the fragment's layout (android:onClick) reaches the activity; it is
     * handed on to the fragment.
     */
    public void btn_return_clicked(View view) {
        helpFragment.btn_return_clicked(view);
    }
}
