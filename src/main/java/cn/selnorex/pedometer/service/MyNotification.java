/*
 * Listens to system notifications and turns posts and removals from a fixed list of package names
 * into app broadcasts. onNotificationPosted sends NEW_NOTIFICATION with the package in the "event"
 * extra, but ignores a repeat that arrives within 500 ms of the previous post from the same
 * package. onNotificationRemoved only stamps a removal time. A timer started in onCreate polls the
 * shared per-package list and sends DEL_NOTIFICATION once a removal has stood, with no newer post,
 * for three ticks.
 */
package cn.selnorex.pedometer.service;

import android.content.Intent;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyNotification extends NotificationListenerService {
	
	
	public static final String NEW_NOTIFICATION = "com.selnorex.new_notification_l28h";
	public static final String DEL_NOTIFICATION = "com.selnorex.del_notification_l28h";
	private Timer timer;
	private Intent intent;
	private Handler handler = new Handler();
	private static String lastPackage = "";
		
	
	public static final String GMAIL_PKG = "com.google.android.gm";
	public static final String OUTLOOK_PKG = "com.outlook.Z7";
	public static final String QQMAIL_PKG = "com.tencent.androidqqmail";
	public static final String SCHEDULE_PKG = "com.android.calendar";
	public static final String GMAIL_SCHEDULE_PKG = "com.google.android.calendar";
	public static final String SCHEDULE_HTC_PKG = "com.htc.calendar";
	public static final String SCHEDULE_BBK_PKG = "com.bbk.calendar";
	public static final String QQLIST_PKG = "com.tencent.qqlite";
	public static final String MOBILEQQ_PKG = "com.tencent.mobileqq";
	public static final String FACEBOOK_PKG = "com.facebook.katana";
	public static final String FBMSG_PKG = "com.facebook.orca";
	public static final String TWITTER_PKG = "com.twitter.android";
	public static final String WHATSAPP_PKG = "com.whatsapp";
	public static final String MM_PKG = "com.tencent.mm";
	public static final String LINE_PKG = "jp.naver.line.android";// line
	public static final String SKYPE_PKG = "com.skype.android.verizon";
	public static final String SKYPE_PKG2 = "com.skype.polaris";
	public static final String SKYPE_PKG3 = "com.skype.rover";
	public static final String INSTAGRAM_PKG = "com.instagram.android";
	
	/**
	 * Per-package state that the callbacks and the timer thread share: last post time, last
	 * removal time, and how many ticks in a row saw a removal newer than the last post.
	 */
	class MsgInOutTime{
		public String packageName = "";
		public long addTime = 0;
		public long removTime = 0;
		public int timeOutCount = 0;
		
		public MsgInOutTime(String name,long addTime,long removTime){
			packageName = name;
			this.addTime = addTime;
			this.removTime = removTime;
		}
		
	}
	private List<MsgInOutTime> msgList;
	
	private String TAG=getClass().getSimpleName();
	@Override
	public void onCreate() {
		super.onCreate();
		// Only packages in this list produce broadcasts; both callbacks ignore all others.
		msgList = new ArrayList<MsgInOutTime>();
		msgList.add(new MsgInOutTime(GMAIL_PKG,0,0));
		msgList.add(new MsgInOutTime(OUTLOOK_PKG,0,0));
		msgList.add(new MsgInOutTime(QQMAIL_PKG,0,0));
		msgList.add(new MsgInOutTime(SCHEDULE_PKG,0,0));
		msgList.add(new MsgInOutTime(GMAIL_SCHEDULE_PKG,0,0));
		msgList.add(new MsgInOutTime(SCHEDULE_HTC_PKG,0,0));
		msgList.add(new MsgInOutTime(SCHEDULE_BBK_PKG,0,0));
		msgList.add(new MsgInOutTime(QQLIST_PKG,0,0));
		msgList.add(new MsgInOutTime(MOBILEQQ_PKG,0,0));
		msgList.add(new MsgInOutTime(FACEBOOK_PKG,0,0));
		msgList.add(new MsgInOutTime(FBMSG_PKG,0,0));
		msgList.add(new MsgInOutTime(TWITTER_PKG,0,0));
		msgList.add(new MsgInOutTime(WHATSAPP_PKG,0,0));
		msgList.add(new MsgInOutTime(MM_PKG,0,0));
		msgList.add(new MsgInOutTime(LINE_PKG,0,0));
		msgList.add(new MsgInOutTime(SKYPE_PKG3,0,0));
		msgList.add(new MsgInOutTime(SKYPE_PKG2,0,0));
		msgList.add(new MsgInOutTime(SKYPE_PKG,0,0));
		msgList.add(new MsgInOutTime(INSTAGRAM_PKG,0,0));
		
		timer = new Timer();
		// a package whose notification stays removed for three ticks is reported as deleted
		TimerTask timerTask = new TimerTask(){
            @Override  
            public void run(){  
            	for(MsgInOutTime msg : msgList){
            		// A new post moves addTime past removTime, which resets the count on the next
            		// tick and cancels the pending deletion.
            		if(msg.removTime > msg.addTime){
            			Log.d("new-test3", "timeout");
            			msg.timeOutCount++;
            			// Fires on the third tick in a row, which with the 500 ms period is about
            			// 1 to 1.5 s after the removal. Clearing removTime stops repeat broadcasts
            			// until the next removal.
            			if(msg.timeOutCount > 2){
            				Intent broadcast = new Intent(DEL_NOTIFICATION);
        					broadcast.putExtra("event", msg.packageName);
        					sendBroadcast(broadcast);
        					msg.timeOutCount = 0;
        					msg.removTime = 0;
            			}
            		} else {
            			msg.timeOutCount = 0;
            		}
            	}
            }
        };
        // The first run comes after 1000 ms, then one every 500 ms.
        timer.schedule(timerTask, 1000, 500);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks, so no deletion broadcasts follow destroy.
		timer.cancel();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Log.i(TAG, "**********  onNotificationPosted");
		boolean needSendNotif = false;
		try{
			Log.i(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText
					+ "\t" + sbn.getPackageName());
		}catch(Exception e){}
		
		String addPackage = sbn.getPackageName();
		for(MsgInOutTime msg : msgList){
			if(msg.packageName.equals(addPackage)){
				needSendNotif = true;
				// Debounce: posts at 0, 300 and 700 ms broadcast only at 0, because each repeat
				// also moves addTime forward. The first post always broadcasts, since addTime
				// starts at 0.
				if(System.currentTimeMillis() - msg.addTime <= 500){
					msg.addTime = System.currentTimeMillis();
					return;
				} else {
					msg.addTime = System.currentTimeMillis();
				}
			}
		}
		
		if(needSendNotif){
			Log.d("new-test22", "broadcast new notification");
			Intent broadcast = new Intent(NEW_NOTIFICATION);
			broadcast.putExtra("event", sbn.getPackageName());
			sendBroadcast(broadcast);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.i(TAG, "********** onNOtificationRemoved");
		try{
			Log.i(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText
					+ "\t" + sbn.getPackageName());
		}catch(Exception e){}
		try{
			String removePkg = sbn.getPackageName();
			for(MsgInOutTime msg : msgList){
				// A removal only records the time; the timer later decides whether to report it.
				if(msg.packageName.equals(removePkg)){
					msg.removTime = System.currentTimeMillis();
				}
			}
		}catch(Exception e){}
	}
}
