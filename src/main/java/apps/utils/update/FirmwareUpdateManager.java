/*
 * Checks a server for newer device firmware and downloads it to external storage. Start_update or
 * Start_update_one runs the run task on a new thread; it queries the server with the stored device
 * name and firmware version, then posts the raw JSON reply to hanurl. hanurl fills mHashMap and,
 * unless the user backed out of the wait dialog, checks the battery and calls checkUpdate, which
 * compares versions and offers a dialog. Confirming it opens a progress dialog and starts a
 * download thread, which streams the file to disk and posts progress and finish messages to the
 * caller's handler. cancelUpdate is shared between the dialogs' listeners on the UI thread and the
 * download loop.
 */
package apps.utils.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import apps.utils.ConfigHelper;
import apps.utils.MyToast;

import cn.selnorex.pedometer.Contact.ConstantURL;

import com.prilavik.w03.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FirmwareUpdateManager
{
	/* 下载中 */
	private static final int DOWNLOAD = 1;
	/* 下载结束 */
	public static final int DOWNLOAD_FINISH = 2;
	/* 保存解析的版本信息 */
	HashMap<String, String> mHashMap;
	/* 下载保存路径 */
	private String mSavePath;
	/* 记录进度条数量 */
	private int progress;
	/* 是否取消更新 */
	public boolean cancelUpdate = false;
	private Context mContext;
	/* 更新进度条 */
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	public HttpPost request;
	private static final String TAG = "FirmwareUpdateManager";
	Activity activity;
	private Dialog wait_dialog;
	private Dialog dialog_up;
	/**
	 * Set when Back is pressed while the wait dialog shows; hanurl then skips the battery check
	 * and the update prompt.
	 */
	boolean mIsFirst;
	boolean one = false;
	private Bundle mArguments;
	/**
	 * Read once from preferences at construction; a value of 2 or less blocks the update prompt.
	 */
	private int mBattery = 0;
	private String mFirmwareVersion;

	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// 正在下载
				case DOWNLOAD:
					// 设置进度条
					mProgress.setProgress(progress);
					break;

			}
		}
	};

	public FirmwareUpdateManager(Context context, Activity a, Handler h)
	{
		this.mContext = context;
		this.activity = a;
		// The handler passed in replaces the one built above, so DOWNLOAD and DOWNLOAD_FINISH
		// messages go to h.
		mHandler = h;
		// Both values are read once, so later preference changes are seen only by a newly built
		// manager.
		mFirmwareVersion = (String) ConfigHelper.getSharePref(mContext, "setting", "CURRENT_VER_FIRMWARE_ITEM", ConfigHelper.DATA_STRING);
		mBattery = (Integer) ConfigHelper.getSharePref(mContext, "setting", "BATTERY_ITEM_KEY", ConfigHelper.DATA_INT);
	}

	public void showWaitDialog()
	{
		// The dialog is built on the first call and reused on later calls.
		if (wait_dialog == null)
		{

			View layout = LayoutInflater.from(mContext).inflate(R.layout.wait_dialog, null);
			wait_dialog = new Dialog(activity, R.style.WarmRemindDialog);
			wait_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			wait_dialog.setContentView(layout);
			wait_dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
					{
						if (wait_dialog.isShowing())
						{
							mIsFirst = true;
						}
					}
					// Returning false leaves the key unconsumed, so the dialog still handles Back
					// in its usual way.
					return false;
				}
			});
			Window window = wait_dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(lp);

		}
		wait_dialog.show();
	}

	/**
	 * 手动升级
	 */
	public void Start_update()
	{
		one = false;
		mIsFirst = false;
		showWaitDialog();
		// The query thread never reads cancelUpdate, so resetting it after start does not race
		// with this check.
		new Thread(run).start();
		cancelUpdate = false;
	}

	/**
	 * 不显示等待对话框的升级检查
	 */
	public void Start_update_one()
	{
		// No wait dialog is shown, and mIsFirst keeps whatever value it already had.
		one = true;
		new Thread(run).start();
		cancelUpdate = false;
	}

	/**
	 * 检查固件更新
	 */
	public void checkUpdate()
	{
		if (isUpdate())
		{
			// 显示提示对话框
			showNoticeDialog();
		}
		else
		{
			MyToast.makeText(mContext, R.string.text_toast_latest_version);
		}
	}

	/**
	 * 检查是否有更新
	 * 
	 * @return
	 */
	private boolean isUpdate()
	{
		// The local version is parsed as a decimal as it is stored, for example "1.12" becomes
		// 1.12; a non-numeric value throws here.
		double firmwareVer = Double.parseDouble(mFirmwareVersion);
		// 比较版本
		if (null != mHashMap)
		{// 对比
			// 服务器的版本
			String verStr = mHashMap.get("version");
			// A server version without a dot makes substring throw. hanurl catches this and shows
			// the latest-version toast, which is what happens with the placeholder "0".
			String majerVer = verStr.substring(0, verStr.indexOf("."));
			String minerVer = verStr.substring(verStr.indexOf(".") + 1, verStr.length());
			// A one-digit minor part is padded to two digits, so "1.5" becomes "1.05" and counts
			// as lower than "1.12".
			if (minerVer.length() == 1)
			{
				verStr = majerVer + ".0" + minerVer;
			}
			double serviceVer = Double.parseDouble(verStr);
			Log.d(TAG, "firmwareVer: " + firmwareVer);
			Log.d(TAG, "serviceVer: " + serviceVer);
			if (serviceVer > firmwareVer)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取软件版本号
	 * 
	 * @param context
	 * @return
	 */
	private int getVersionCode(Context context)
	{
		// Stays 0 if the package lookup fails.
		int versionCode = 0;
		try
		{
			// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 显示固件更新对话框
	 */
	private void showNoticeDialog()
	{
		// The notice dialog is built once; its buttons only dismiss it or move on to the download
		// dialog.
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
					// 隐藏当前对话框
					dialog_up.dismiss();
					// 显示下载对话框
					showDownloadDialog();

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
	 * 显示固件下载对话框
	 */
	private void showDownloadDialog()
	{
		// The download dialog is rebuilt on each call, so mProgress always points at the bar
		// currently on screen.
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new Dialog(activity, R.style.WarmRemindDialog);
		mDownloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDownloadDialog.setContentView(v);
		Window window = mDownloadDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
		window.setAttributes(lp);
		mDownloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				{
					if (mDownloadDialog.isShowing())
					{
						dialog.dismiss();
					}
					// Cancel is flagged on any Back key event, even if the dialog was already
					// gone.
					cancelUpdate = true;
				}
				return false;
			}
		});
		mDownloadDialog.setCanceledOnTouchOutside(false);
		v.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDownloadDialog.dismiss();
				cancelUpdate = true;
			}
		});
		// 显示下载对话框
		mDownloadDialog.show();
		// 下载文件
		downloadUpdateFile();
	}

	/**
	 * 下载固件文件
	 */
	private void downloadUpdateFile()
	{
		// 启动新线程下载固件
		new downloadUpdateFileThread().start();
	}

	/**
	 * 下载文件线程
	 */
	private class downloadUpdateFileThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					// 获得存储卡的路径
					String sdcardPath = Environment.getExternalStorageDirectory().getCanonicalPath();
					// Files go under <external storage root>/watchupdate/.
					mSavePath = sdcardPath + "/" + "watchupdate" + "/";
					Log.d(TAG, "mSavePath: " + mSavePath);
					URL url = new URL(mHashMap.get("updateurl"));
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();

					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists())
					{
						// mkdir creates only the last directory level.
						file.mkdir();
					}
					File apkFile = new File(mSavePath, mHashMap.get("fileName"));
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do
					{
						int numread = is.read(buf);
						count += numread;
						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD);
						// Progress is posted before this check, so the final empty read also sends
						// one progress message before the finish message.
						if (numread <= 0)
						{
							// 下载完成
							Message msg = new Message();
							msg.what = DOWNLOAD_FINISH;
							msg.obj = mSavePath + mHashMap.get("fileName");
							mHandler.sendMessage(msg);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					}
					while (!cancelUpdate);// 点击取消就停止下载.
					fos.close();
					is.close();
				}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// 取消下载对话框显示
			mDownloadDialog.dismiss();
		}
	};

	/**
	 * 处理服务器返回的固件版本信息
	 */
	Handler hanurl = new Handler()
	{
		public void handleMessage(Message msg)
		{
			String result;
			// what 1: the request failed (no network); the wait ends with the network error
			if (msg.what != 0)
			{
				MyToast.makeText(mContext, R.string.NetWorkError);
				if (null != wait_dialog)
				{
					wait_dialog.dismiss();
				}
				return;
			}
			try
			{
				JSONTokener jsonParser = new JSONTokener(msg.getData().getString("json"));
				JSONObject reply = (JSONObject) jsonParser.nextValue();
				// A result of "0" means success; data is a JSON string that is parsed a second
				// time.
				result = reply.getString("result");
				mHashMap = new HashMap<String, String>();

				if ("0".equals(result))
				{
					String data = reply.getString("data");
					JSONTokener jsonParser1 = new JSONTokener(data);
					JSONObject firmwareInfo = (JSONObject) jsonParser1.nextValue();
					// result和data都是json格式，用JSONObject取出数据
					String devicename = firmwareInfo.getString("devicename");
					String version = firmwareInfo.getString("version");
					// The server's version is saved to preferences before the comparison.
					ConfigHelper.setSharePref(mContext, "setting", "FIRMWARE_SERVER_VER_ITEM_KEY", version);
					String updateurl = firmwareInfo.getString("updateurl");
					// The values are discarded, but getString throws if a key is absent, so such a
					// reply goes to the catch below.
					firmwareInfo.getString("updatetype");
					String devicetype = firmwareInfo.getString("devicetype");
					firmwareInfo.getString("fileCRCSize");

					mHashMap.put("devicename", devicename);
					mHashMap.put("version", version);
					if (updateurl.contains("/"))
					{
						mHashMap.put("updateurl", updateurl);
					}
					String fileName = updateurl.substring(updateurl.lastIndexOf('/') + 1, updateurl.length());
					mHashMap.put("fileName", fileName);
					Log.d(TAG, "devicename: " + devicename + "\n" + 
							"version: " + version + "\n" + 
							"updateurl: " + updateurl + "\n" + 
							"devicetype: " + devicetype + "\n" +
							"fileName: " + fileName);
				}
				else
				{
					// Placeholders for a failed lookup; version "0" ends in the catch below via
					// isUpdate.
					mHashMap.put("devicename", "");
					mHashMap.put("version", "0");
					mHashMap.put("updateurl", "");
					mHashMap.put("fileName", "");
				}
				if (!mIsFirst)
				{
					Log.d(TAG, "handleMessage: mBattery=" + mBattery);
					if (mBattery <= 2)
					{
						MyToast.makeText(mContext, R.string.low_battery);
					}
					else
					{
						checkUpdate();
					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.d(TAG, "Exception: " + e.getMessage());
				MyToast.makeText(mContext, R.string.text_toast_latest_version);
				if (null != wait_dialog)
				{
					wait_dialog.dismiss();
				}
				return;
			}
			// On the normal path the wait dialog closes only after the prompt or toast has been
			// issued.
			if (null != wait_dialog)
			{
				wait_dialog.dismiss();
			}
		};
	};

	/**
	 * Runs on a worker thread and talks to the UI only through hanurl.
	 */
	Runnable run = new Runnable()
	{
		@Override
		public void run()
		{
			String deviceName = (String)ConfigHelper.getSharePref(mContext, "setting", "DEVICE_NAME_FIRMWARE_ITEM_KEY", ConfigHelper.DATA_STRING);
			int version_one = 0;
			int version_two = 0;
			String version = "";
			// Leading zeros are dropped by parseInt, so "1.05" is sent as "1.5"; a value without a
			// dot is sent as "0.0".
			if(mFirmwareVersion.contains(".") && mFirmwareVersion.length() > 0) {
				version_one = Integer.parseInt(mFirmwareVersion.substring(0, mFirmwareVersion.indexOf(".")));
				version_two = Integer.parseInt(mFirmwareVersion.substring(mFirmwareVersion.indexOf(".") + 1, mFirmwareVersion.length()));
				version = version_one + "." + version_two;
			}else{
				version = "0.0";
			}
			String firmwareUpdateUrl = ConstantURL.URL_FIRMWARE_UPDATE + "?deviceName=" + deviceName + "&version=" + version;
			Log.d(TAG, "firmwareUpdateUrl: " + firmwareUpdateUrl);
			try
			{
				URL url = new URL(firmwareUpdateUrl);
				URLConnection conn = url.openConnection();
				InputStream in = conn.getInputStream();
				byte[] b = new byte[1024];
				// 最后转成byteoutputstream
				ByteArrayOutputStream byteout = new ByteArrayOutputStream();
				// Reads until end of stream, so the whole body is buffered before parsing.
				for (int len; (len = in.read(b)) != -1;)
				{
					byteout.write(b, 0, len);
				}
				in.close();
				Message mes = new Message();
				Bundle bun = new Bundle();
				// Converted with the platform default charset.
				bun.putString("json", new String(byteout.toByteArray()));
				mes.setData(bun);
				// A new Message has what 0, which hanurl treats as success.
				hanurl.sendMessage(mes);// 收到消息
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any connection or read failure is reported as what 1, the network-error branch.
				hanurl.sendEmptyMessage(1);
			}
		}
	};
}
