package apps.utils.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import apps.utils.HttpUtil;
import apps.utils.MyToast;

import cn.selnorex.pedometer.Contact.ConstantURL;

import com.prilavik.w03.BuildConfig;
import com.prilavik.w03.R;

import org.json.JSONObject;

/**
 * Checks the server for a newer version of the app. The server answers the same check_version
 * call as for firmware, {result, data:{version, updateurl, ...}}, here asked with no deviceName
 * and the app's version name as version.
 */
public class AppUpdateManage
{
	private static final String TAG = "AppUpdateManage";
	private Context mContext;
	Activity activity;
	private Dialog wait_dialog;
	private Dialog dialog_up;
	/* 服务器上新版本的下载地址 */
	private String mUpdateUrl = "";

	public AppUpdateManage(Context context, Activity a)
	{
		this.mContext = context;
		this.activity = a;
	}

	public void showWaitDialog()
	{
		if (wait_dialog == null)
		{
			View layout = LayoutInflater.from(mContext).inflate(R.layout.wait_dialog, null);
			wait_dialog = new Dialog(activity, R.style.WarmRemindDialog);
			wait_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			wait_dialog.setContentView(layout);
			Window window = wait_dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(lp);
		}
		wait_dialog.show();
	}

	/**
	 * 手动检查app更新
	 */
	public void Start_update()
	{
		showWaitDialog();
		new Thread(run).start();
	}

	/**
	 * Compares dotted versions part by part as numbers, so "1.10" is newer than "1.9". A missing
	 * part counts as 0. Returns a positive number when a is newer than b.
	 */
	private static int compareVersion(String a, String b)
	{
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
			int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
			if (va != vb)
			{
				return va - vb;
			}
		}
		return 0;
	}

	/**
	 * 显示app更新对话框，确认后用浏览器打开下载地址
	 */
	private void showNoticeDialog()
	{
		if (null == dialog_up)
		{
			View layout = LayoutInflater.from(mContext).inflate(R.layout.update_version_dialog, null);
			layout.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					dialog_up.dismiss();
				}
			});
			layout.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					dialog_up.dismiss();
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUpdateUrl)));
				}
			});
			dialog_up = new Dialog(activity, R.style.WarmRemindDialog);
			dialog_up.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog_up.setContentView(layout);
			Window window = dialog_up.getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(lp);
		}
		dialog_up.show();
	}

	/**
	 * 处理服务器返回的版本信息; what is the HttpUtil status and obj the response body
	 */
	Handler hanurl = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (null != wait_dialog)
			{
				wait_dialog.dismiss();
			}
			if (msg.what != 0)
			{
				MyToast.makeText(mContext, R.string.NetWorkError);
				return;
			}
			try
			{
				JSONObject reply = new JSONObject((String) msg.obj);
				if ("0".equals(reply.getString("result")))
				{
					JSONObject data = reply.getJSONObject("data");
					String version = data.getString("version");
					mUpdateUrl = data.getString("updateurl");
					Log.d(TAG, "app version: " + BuildConfig.VERSION_NAME + ", server version: " + version
							+ ", updateurl: " + mUpdateUrl);
					if (compareVersion(version, BuildConfig.VERSION_NAME) > 0)
					{
						showNoticeDialog();
						return;
					}
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "Exception: " + e.getMessage());
			}
			MyToast.makeText(mContext, R.string.text_toast_latest_version);
		};
	};

	Runnable run = new Runnable()
	{
		@Override
		public void run()
		{
			String appUpdateUrl = ConstantURL.URL_APP_UPDATE + "?version=" + BuildConfig.VERSION_NAME;
			Log.d(TAG, "appUpdateUrl: " + appUpdateUrl);
			HttpUtil httpUtil = new HttpUtil(mContext);
			int status = httpUtil.httpGetReq(appUpdateUrl);
			hanurl.obtainMessage(status, httpUtil.httpResponseResult).sendToTarget();
		}
	};
}
