/*
 * Full-screen activity that loads the URL passed in the "loadingUrl" extra into a WebView.
 * onCreate removes the title bar, inflates the layout, then calls findView before init, because
 * init loads the page into the view that findView looks up. The display size is read afterwards,
 * stored in fields and logged.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import com.prilavik.w03.R;

/**
 * Shows the web page given by the "loadingUrl" extra.
 */
public class ShowWebActivity extends Activity {

	private final String TAG = "ShowWebActivity";

	private WebView webview;

	private String loadingUrl;

	private int widthPixels;
	private int heightPixels;

	public static String strDate = "";
	public static String strTime = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "-->>showWebActivity");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showwebmain);
		findView();
		init();

		// The screen metrics are read after init, so loading has already started before the
		// display is measured.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		widthPixels = metrics.widthPixels;
		heightPixels = metrics.heightPixels;
		Log.i(TAG, ">>metrics.toString:" + metrics.toString());
		Log.i(TAG, ">>widthPixels:" + widthPixels);
		Log.i(TAG, ">>heightPixels:" + heightPixels);
		setListeners();
	}

	public void findView() {
		this.webview = (WebView) findViewById(R.id.webview);
	}

	public void init() {

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// If extras exist but have no "loadingUrl" key, getString returns null; when there are
			// no extras at all, the empty string is loaded instead.
			this.loadingUrl = bundle.getString("loadingUrl");
		} else {
			this.loadingUrl = "";
		}
		Log.d(TAG, "cur url is " + loadingUrl);
		webview.loadUrl(loadingUrl);
	}

	public void setListeners() {
	}
}
