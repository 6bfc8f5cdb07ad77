/*
 * Relays phone events to a paired Bluetooth LE device: new unread SMS seen by a content observer,
 * call-state changes from a PhoneStateListener, and app-notification broadcasts each lead to a
 * command written through the bound BluetoothLeService. Each event path reloads its on/off setting
 * and stages a command index with setSendIndex. It then calls sendOrderToDevice at once when
 * BluetoothLeService.isConnected is set, or asks the service to connect and lets the
 * services-discovered broadcast send the staged index. SMS pushes go one at a time: isSendingSms
 * and smsList hold later messages until a six-byte acknowledgement handled by parseBytesArray
 * releases the next. A one-second timer started in onCreate expires a staged index after 8 s and
 * periodically restarts SynBlueToothDataService; onCreate must run first, since it creates the
 * queue, reads the device type and registers everything that onDestroy removes.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.Contact.ContactUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyPushMsgService extends Service
{
    private final static String TAG = "MyPushMsgService";

    private TelephonyManager tm;
    private MyCallListener customPhoneListener;

    /**
     * True from the start of an SMS push until parseBytesArray sees its acknowledgement, or until
     * the timer clears it when the link is down; while true, onChange appends new messages to
     * smsList instead of sending them.
     */
    private boolean isSendingSms = false;
    /**
     * First-in first-out queue of messages waiting for the device: onChange appends at the end,
     * parseBytesArray takes index 0. It is created in onCreate, before the observer is registered,
     * so onChange never finds it null.
     */
    private List<Msginfo> smsList = null;

    /**
     * Number and contact name saved on the last RINGING event; the missed-call frame built later
     * reads these, so it describes the most recent ring, not the call that triggered it.
     */
    private String gLastCallNo = "";
    private String gLastName = "";

    private final ContentObserver mSmsMmsObserver = new SmsMmsContentObserver();

    /**
     * Created with the no-argument Handler while the service is constructed, so the runnables
     * posted on it run on that thread's looper, one after another in the order of their due times.
     */
    private Handler mhander = new Handler();

    /**
     * Null until onServiceConnected delivers the binder's service, and null again after
     * onServiceDisconnected; sendOrderToDevice sends nothing while it is null.
     */
    private BluetoothLeService mBluetoothLeService;

    private String mDeviceAddress = "";

    /**
     * Lets the first IDLE report after listening begins pass without sending the hide-call
     * command; every later IDLE sends it.
     */
    private boolean isFirstEntry = true;

    /**
     * Seconds; the timer compares it with the whole seconds elapsed since lastSyncCheckTimeStamp.
     */
    private static final int AUTOSYN_INTERVAL = 60;


    /**
     * Message currently being pushed. The delayed runnables in sendOrderToDevice read it when they
     * run, not when they are posted, so a new curMsg set in between changes what they send.
     */
    private Msginfo curMsg = new Msginfo();
    private int sendOrderType = 0;//2 sms, 3 notification
    /**
     * When false, the data-available broadcast is ignored before parseBytesArray; every send path
     * in this class sets it to true first.
     */
    private boolean Needresponse = true;

    /**
     * Same value that sendOrderIndex starts with and that the timer writes back to mean nothing is
     * staged.
     */
    private final static int NO_RESPOND = -3;


    private int isEnablesms = 0;
    private int isEnableCall = 0;
    private int isEnableMiscall = 0;
    private int isEnableemail = 0;
    private int isEnableschedule = 0;
    private int isEnablesocial = 0;
    /**
     * Set by each path that may have to connect; the services-discovered broadcast clears it and
     * sends the staged index, so one connection sends at most one command.
     */
    private boolean isNeedConnect = false;
    /**
     * Follows the GATT connected and disconnected broadcasts; the send paths decide with
     * BluetoothLeService.isConnected instead.
     */
    private boolean mConnected = false;


    private int orderType = 1;


    private Timer timer;

    /**
     * Public flag that is true while an SMS push is pending; it is cleared by parseBytesArray when
     * the queue is empty and by the timer when the link is down after the staged command expires.
     */
    public static boolean isPushingMsg = false;
    /**
     * Command index consumed by sendOrderToDevice: 0 incoming call, 2 missed call, 5 SMS, 9 mail
     * count, 10 calendar count, 11 social count, 12 hide call. Only setSendIndex and the timer
     * write it, and the timer's -3 makes later sends do nothing.
     */
    private static int sendOrderIndex = -3;

    private static int misCallnum = 0;
    /**
     * Last unread SMS/MMS count seen; onCreate sets the starting value so messages already unread
     * do not trigger a push.
     */
    private static int unReadsmsNum = 0;

    private static String smsName;
    private static String smsNO;
    private static String smsTime;
    private static String smsText;
    private static String callingNO;
    private static String CallingName;

    private String deviceType;

    private static int subversion=0;

    /**
     * Per-package notification counters: a matching NEW_NOTIFICATION adds one, a matching
     * DEL_NOTIFICATION sets the counter back to zero, and refreshMsgCount adds them into the three
     * totals below.
     */
    private static int gmailCount = 0;
    private static int outlookcount = 0;
    private static int qqmailCount = 0;

    private static int androidCalCount = 0;
    private static int gCalCount = 0;

    private static int qqLiteCount = 0;
    private static int qqCount = 0;
    private static int facebCount = 0;
    private static int twitterCount = 0;
    private static int whatAppCount = 0;
    private static int weixiCount = 0;
    private static int lineCount = 0;
    private static int skype2Count = 0;

    private static int skype1Count = 0;
    private static int instCount = 0;

    /**
     * Call state accepted on the previous callback; RINGING here followed by IDLE now marks a
     * missed call.
     */
    private static int lastetState = 0;

    /**
     * Totals sent as the count byte of commands 9, 10 and 11; they change only when
     * refreshMsgCount runs, so a DEL_NOTIFICATION reset shows up only after the next
     * NEW_NOTIFICATION.
     */
    private static int mailMsgCount = 0;
    private static int calMsgCount = 0;
    private static int socMsgCount = 0;
    private static boolean showDebugToast = false;
    /**
     * Start of the interval the timer measures before restarting the sync service; onCreate
     * backdates it by 50 s.
     */
    private static long lastSyncCheckTimeStamp = 0;
    /**
     * Totals are cast to a byte when framed, so only the low 8 bits reach the device: a social
     * total of 300 goes out as 44.
     */
    private void refreshMsgCount()
    {
        mailMsgCount = gmailCount + outlookcount + qqmailCount;
        calMsgCount = androidCalCount + gCalCount;
        socMsgCount = qqLiteCount + qqCount + facebCount + twitterCount + lineCount + whatAppCount + weixiCount + skype1Count + skype2Count + instCount;
    }

    /**
     * True only when the string is non-empty and each character is ASCII, in the range from À to
     * ſ, or whitespace; null returns false. The pattern is compiled again on every call.
     */
    private boolean isAlphaNum(String inputStr)
    {

        if (inputStr == null) return false;
        Pattern p = Pattern.compile("^[À-ſ\0-\u007fA-Z0-9a-z\\s]+$");
        Matcher m = p.matcher(inputStr);

        return m.matches();
    }

    /**
     * Reloads the three switches on every call, so a settings change takes effect on the next
     * event.
     */
    private void getPhoneStatus()
    {
        try
        {
            isEnableCall = (Boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting", "NOTI_CALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN) ? 1 : 0;
            isEnableMiscall = (Boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting", "NOTI_MISCALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN) ? 1 : 0;
            isEnablesms = (Boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting", "NOTI_SMSSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN) ? 1 : 0;
            Log.d(TAG, "isEnableCall,isEnableMiscall:" + isEnableCall + "," + isEnableMiscall);

        } catch (Exception e)
        {

            // Any exception while reading the three switches, including a failed cast of the
            // stored value, leaves all three turned on.
            isEnableCall = 1;
            isEnableMiscall = 1;
            isEnablesms = 1;
        }


    }

    /**
     * Handles data from the device: only a 6-byte packet with 110 at index 0, 1 at index 2 and
     * 0x1d or 0xB3 at index 3 counts as an acknowledgement; anything else is ignored. These two
     * index-3 values are the same bytes that follow the header in the count frames sent below.
     */
    private void parseBytesArray(byte[] bytes)
    {

        if (bytes.length == 6 && (bytes[0] == 110 && bytes[2] == 1) && (bytes[3] == 0x1d || bytes[3]==(byte)0xB3))
        {
            isSendingSms = false;//一条短信响应成功后，信息为false


            // The queue is drained. This class clears isPushingMsg here, and in the timer of
            // onCreate when the link is down after the pending command expired.
            if (smsList == null || smsList.size() == 0)
            {
                isPushingMsg = false;
                return;
            }


            // Takes the oldest queued message and runs the same stage, send-or-connect steps as
            // onChange, with index 5 staged so a connection made now sends this message.
            curMsg = smsList.remove(0);

            if (showDebugToast)
            {
                Toast.makeText(getApplicationContext(), "  新短信数：" + mNum + "," + curMsg.content, Toast.LENGTH_LONG).show();
            }

            sendOrderType = 2;// short info


            setSendIndex(5);

            if (mBluetoothLeService != null)
            {
                isNeedConnect = true;
                Needresponse = true;

                String mDeviceAddress = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                BluetoothLeService.NeedSynTime = false;

                if (BluetoothLeService.isConnected)
                {
                    Log.d(TAG, "already connected ...");
                    sendOrderToDevice(sendOrderIndex);

                } else
                {
                    Log.d(TAG, "need connected ...");
                    BluetoothLeService.NeedSynTime = false;
                    mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);

                }

            }
            Log.e(TAG, "------未读短信---" + mNum + "," + unReadsmsNum);
            // mNum is the instance field that the last sendOrderToDevice call filled, not a fresh
            // count, so the baseline takes whatever count that call left there.
            unReadsmsNum = mNum;

        }

    }

    private int getMajorVer()
    {

        // Reads the stored major version as an Integer and unboxes it; a missing value makes the
        // unboxing throw.
        return (Integer) ConfigHelper.getSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);

    }

    private class SmsMmsContentObserver extends ContentObserver
    {

        public SmsMmsContentObserver()
        {
            // The Handler made here decides the thread that onChange runs on: the thread that
            // constructs the observer, which is the service's own thread for the field above.
            super(new Handler());
        }

        /*
    	 * 短信观察Observer
    	 * */

        @Override
        public void onChange(boolean selfChange)
        {
            // Same guard as the call listener, the receiver and sendOrderToDevice: during a
            // sport-data sync that is not in auto-sync mode, events are dropped, not postponed.
            if (PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode)
            {
                return;
            }

            getPhoneStatus();
            if (isEnablesms == 0) return;


            // Example: baseline 3, a new message arrives and the count becomes 4, so
            // getSmsFromPhone looks for an unread inbox message from the last 30 s and pushes it
            // if found.
            int mNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
            Log.e(TAG, "------未读短信---" + mNum + "," + unReadsmsNum);
            // A drop in the count also passes this test. getSmsFromPhone then returns a message
            // only if an unread one arrived in the last 30 s; with none, only the count is kept.
            if (mNum != unReadsmsNum)
            {
                Msginfo msg = getSmsFromPhone();
                if (msg == null)
                {
                    unReadsmsNum = mNum;
                    return;
                }
                Log.e(TAG, "==>>isSendingSms: " + isSendingSms);
                //正在发送短信时，先插入到队列里面
                if (isSendingSms)
                {
                    // A push is still waiting for its acknowledgement, and parseBytesArray sends
                    // this one after it. The count is kept, so a later onChange without a new
                    // message does not queue it again.
                    smsList.add(msg);
                    unReadsmsNum = mNum;
                } else
                {

                    // Marked busy before the send so that a second change arriving before the
                    // acknowledgement goes to smsList instead of overwriting curMsg.
                    isSendingSms = true;
                    MyPushMsgService.isPushingMsg = true;
                    curMsg = msg;
                    if (showDebugToast)
                    {
                        Toast.makeText(getApplicationContext(), "  新短信数：" + mNum + "," + curMsg.content, Toast.LENGTH_LONG).show();
                    }

                    sendOrderType = 2;// short info


                    setSendIndex(5);


                    // With the BLE service not yet bound nothing is sent, but isSendingSms stays
                    // true; the timer clears it about 8 s after setSendIndex when the link is
                    // down.
                    if (mBluetoothLeService != null)
                    {
                        isNeedConnect = true;
                        Needresponse = true;

                        String mDeviceAddress = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                        BluetoothLeService.NeedSynTime = false;

                        // Connected: send now. Otherwise connect, and the services-discovered
                        // broadcast sends the staged index because isNeedConnect is set; if that
                        // takes more than 8 s the timer has already reset the index and nothing is
                        // sent.
                        if (BluetoothLeService.isConnected)
                        {
                            Log.d(TAG, "already connected ...");

                            sendOrderToDevice(sendOrderIndex);

                        } else
                        {
                            Log.d(TAG, "need connected ...");
                            BluetoothLeService.NeedSynTime = false;
                            mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);

                        }

                    }

                    Log.e(TAG, "------未读短信---" + mNum + "," + unReadsmsNum);
                    unReadsmsNum = mNum;

                    // super.onChange runs only on this sending branch.
                    super.onChange(selfChange);


                }
            }


        }

    }

    /**
     * Turns call-state changes into device commands: RINGING sends the incoming-call command, IDLE
     * and OFFHOOK send the hide-call command, and RINGING followed by IDLE also sends the
     * missed-call command a second later.
     */
    class MyCallListener extends PhoneStateListener
    {
        private static final String TAG = "MyCallListener";

        private String lastCallNo;

        public MyCallListener(Context context)
        {
            super();
            this.context = context;
        }

        private Context context;

        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            Log.d(TAG, "--->onCallStateChanged()");


            // Events within 500 ms of the last accepted one are dropped entirely and do not update
            // lastetState. Example: RINGING at 0 ms and IDLE at 300 ms yields neither the
            // missed-call push nor the hide command for that IDLE.
            if (Math.abs(System.currentTimeMillis() - lastCallstateTimeStamp) < 500)
            {
                Log.d(TAG, "state change interval too fast, Skip...");
            } else
            {
                lastCallstateTimeStamp = System.currentTimeMillis();
                Log.v(TAG, "<<==CallListener call state changed : " + incomingNumber);
                if (PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode)
                {
                    return;
                }
                getPhoneStatus();//每次电话状态变化后，都重新获得设置的开关变量的状态值


                Log.d(TAG, "<<==state:" + state + "  " + lastCallNo);
                // An answered call goes RINGING, OFFHOOK, IDLE and so never matches here, because
                // OFFHOOK is stored in lastetState before the IDLE arrives.
                if (lastetState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_IDLE)
                {


                    String name = "";
                    try
                    {
                        // This lookup only feeds the debug toast; the missed-call frame reads
                        // gLastName and gLastCallNo, filled on the earlier RINGING event.
                        name = getContactNameByNumber(context, lastCallNo);
                        Log.d(TAG, "===>>0name: " + name);
                    } catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }

                    if (showDebugToast)
                    {
                        Toast.makeText(context, "：未接号码:" + lastCallNo + "   " + name, Toast.LENGTH_SHORT).show();
                    }
                    lastetState = state;


                    if (isEnableMiscall == 1)
                    {
                        // The one-second delay lets the IDLE case of the switch below stage and
                        // send the hide command (index 12) first; this runnable then stages index
                        // 2 and sends the missed-call command.
                        mhander.postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {



                                if (mBluetoothLeService == null)
                                {
                                    Log.d(TAG, "xxxxxxxmBlueToothService is Null");

                                }


                                isNeedConnect = true;
                                Needresponse = true;

                                mDeviceAddress = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                                BluetoothLeService.NeedSynTime = false;
                                setSendIndex(2);

                                if (BluetoothLeService.isConnected)
                                {
                                    Log.d(TAG, "already connected ...");

                                    sendOrderToDevice(sendOrderIndex);

                                } else
                                {
                                    Log.d(TAG, "need connected ...");

                                    mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);

                                }


                            }
                        }, 1000);


                    }

                }


                // Every accepted event updates the state, so the missed-call test above always
                // compares with the previous accepted state.
                lastetState = state;
                switch (state)
                {
                    // 初始状态
                    case TelephonyManager.CALL_STATE_IDLE:

                        if (isFirstEntry)
                        {
                            isFirstEntry = false;
                        } else
                        {
                            if (deviceType.equals("SWIPE")
                                    || deviceType.equals("TIME")
                                    || deviceType.equals("BASIC") || deviceType.equals("ZeFit2 Pulse"))
                            {
                                hideCallingICON();
                            } else
                            {
                                hideCallingICON();
                            }
                        }

                        Log.d(TAG, "call notification     IDLE");
                        break;
                    // 来电响铃
                    case TelephonyManager.CALL_STATE_RINGING:
                        {
                            try
                            {
                                lastCallNo = incomingNumber;
                            } catch (Exception e2)
                            {
                                lastCallNo = "00000000000";
                            }

                            String name = "";
                            try
                            {
                                // The contact lookup uses the raw incoming number, before the
                                // normalisation below replaces it.
                                name = getContactNameByNumber(context, lastCallNo);
                                Log.d(TAG, "===>>1name: " + name);
                            } catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }

                            // Null, too short, or containing anything but digits gives the
                            // eleven-zero placeholder: a number reported as "+123456" fails the
                            // digit test and is replaced, and so is an empty number.
                            if (lastCallNo == null || lastCallNo.length() <= 2 || !lastCallNo.matches("[0-9]+"))
                            {
                                lastCallNo = "00000000000";
                            }

                            if (lastCallNo != null && lastCallNo.length() > 2)
                            {

                                gLastCallNo = lastCallNo;
                                gLastName = name;
                                Log.d(TAG, "incoming call" + incomingNumber + " , now connect bluetooth device..");

                                gLastCallNo = lastCallNo;

                                // gLastName ends up as the contact name or "", never null from
                                // this path, so the name-byte builders fall back to the number
                                // when no contact matches.
                                if (name != null && name.length() > 0)
                                {
                                    gLastName = name;

                                    Log.d(TAG, "incoming name is " + gLastName);
                                } else
                                {
                                    name = "";
                                }

                                gLastName = name;
                                isNeedConnect = true;
                                Needresponse = true;

                                String mDeviceAddress = (String) ConfigHelper.getSharePref(context, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                                BluetoothLeService.NeedSynTime = false;
                                // Index 0 makes sendOrderToDevice send a fixed 7-byte frame; the
                                // caller's name or number is not part of it.
                                setSendIndex(0);


                                if (BluetoothLeService.isConnected)
                                {
                                    Log.d(TAG, "already connected ...");

                                    sendOrderToDevice(sendOrderIndex);

                                } else
                                {
                                    Log.d(TAG, "need connected ...");

                                    mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);

                                }

                            }


                            Log.d(TAG, "<<==RINGING");
                        }
                        break;

                    // 电话摘机，通话中
                    case TelephonyManager.CALL_STATE_OFFHOOK:

                        // Both branches send the same hide-call command, so picking up the call
                        // clears the incoming-call display on any device type.
                        Log.d(TAG, "call notification    OOFHOK");
                        if (deviceType.equals("SWIPE")
                                || deviceType.equals("TIME")
                                || deviceType.equals("BASIC") || deviceType.equals("ZeFit2 Pulse"))
                        {
                            hideCallingICON();
                        } else
                        {
                            hideCallingICON();
                        }
                        Log.d(TAG, "<<==OFFHOOK");

                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * One SMS to push. nameindex and contentindex start at 1, and the packet counts become 2 when
     * getSmsFromPhone finds the name or body longer than 57 bytes.
     */
    class Msginfo
    {
        public String name;
        public String phoneNo;
        public String content;
        public long recvTimeMs;

        public int nameindex = 1;
        public int namePacketCount = 1;
        public int contentindex = 1;
        public int contentPacketCount = 1;

        public String toString()
        {
            // recvTimeMs is milliseconds; it is divided by 1000 because timeStamp2format is given
            // seconds elsewhere in this class too.
            return "name: " + name + ", phoneNo: " + phoneNo + ", content: " + content + ", recvTimeMs; " + recvTimeMs + "(" + NumberUtils.timeStamp2format(recvTimeMs / 1000) + ")";
        }
    }

    class UnAnsCall
    {
        public String name = "";
        public String callNo = "";
        public int namePacketCount = 1;
        public int nameIndex = 1;
    }


    /**
     * Returning null means clients cannot bind; the service runs only when started.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Shared count written by several sendOrderToDevice cases and read by parseBytesArray and by a
     * delayed runnable, which sees the value at the time it runs.
     */
    int mNum = 0;

    private Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    /**
     * Returns the newest received, unread inbox message dated within the last 30 s, or null when
     * the cursor is null, no row matches, or any exception occurs. Only the first row of the
     * date-descending result is used, so of two qualifying messages only the newer is returned.
     */
    public Msginfo getSmsFromPhone()
    {
        Msginfo msg = null;

        try
        {
            msg = new Msginfo();
            ContentResolver cr = getContentResolver();
            String[] projection = new String[]{"address", "person", "body", "date"};
            // The date column is in milliseconds: at now = 1,000,000 only rows with date above
            // 970,000 qualify.
            String where = " type = 1 and read = 0 and  date >  " + (System.currentTimeMillis() - 30000L);
            Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");

            if (null == cur)
            {
                msg = null;
            } else if (cur.moveToNext())
            {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                int phoneNumberColumn = cur.getColumnIndex("address");
                int smsbody = cur.getColumnIndex("body");
                int dateColumn = cur.getColumnIndex("date");
                String name = "1";
                String number = cur.getString(phoneNumberColumn);// 号码

                try
                {
                    // getContactNameByNumber returns null when no contact matches, and
                    // sendOrderToDevice then falls back to the phone number.
                    name = getContactNameByNumber(getApplicationContext(), number);

                } catch (Exception e)
                {

                    e.printStackTrace();
                }
                String body = cur.getString(smsbody);// 内容
                sdf.format(new Date(cur.getLong(dateColumn)));
                msg.name = name;
                msg.phoneNo = number;
                msg.content = body;
                msg.recvTimeMs = cur.getLong(dateColumn);
                msg.contentindex = 1;
                msg.nameindex = 1;
                // Byte lengths use the platform default charset, UTF-8 on Android. Example: a name
                // of 20 three-byte characters is 60 bytes, over 57, so namePacketCount becomes 2.
                if (name == null)
                {
                    msg.namePacketCount = 1;
                } else if (name.getBytes().length > 57)
                {
                    msg.namePacketCount = 2;
                } else
                {
                    msg.namePacketCount = 1;
                }

                if (body == null)
                {
                    msg.contentPacketCount = 1;
                } else if (body.getBytes().length > 57)
                {
                    msg.contentPacketCount = 2;
                } else
                {
                    msg.contentPacketCount = 1;
                }


                Log.i(TAG, "==>> msg: " + msg);
            } else
            {
                msg = null;
            }

        } catch (Exception ex)
        {
            msg = null;
        }


        return msg;
    }

    private void initReceiver()
    {

    }

    private void unReceiver()
    {

    }

    private void registerObserver()
    {
        getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, mSmsMmsObserver);
    }

    private void unregisterObserver()
    {
        getContentResolver().unregisterContentObserver(mSmsMmsObserver);
    }

    /**
     * Builds and writes the command for orderType. An index without a case, such as -3, sends
     * nothing. Nothing is sent during a manual sport-data sync (auto-sync mode lets it through,
     * as the callers do) or before the BLE service is bound. For skmei devices, separate
     * BluetoothLeService calls do the work and orders stays null.
     */
    public void sendOrderToDevice(int orderType)
    {
        if (PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode)
            return;


        Log.d(TAG, "sendrorderData" + orderType);
        if (mBluetoothLeService != null)
        {

            byte[] orders = null;
            switch (orderType)
            {
                case 0:
                    // Fixed frame; no caller data is added.
                    orders = new byte[]{110, 1, 29, 1, 16, 1, -113};
                    break;
                case 2:
                    // getMisCallNameBytes reloads deviceType from the settings, so the check below
                    // sees the fresh value. For the device type handled by BluetoothLeService
                    // helpers it sends by itself and returns null.
                    orders = getMisCallNameBytes();
                    mNum = ContactUtils.UpdateUnAnsweredCalls(getApplicationContext());
                    if (deviceType.equals("BASIC")
                            || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse"))
                    {
                        // For this group the name frame is replaced by a count frame; mNum is the
                        // unanswered-call count and only its low 8 bits are sent.
                        orders = new byte[]{110, 1, -77, 1, 2, (byte) mNum, -113};
                    }
                    break;
                case 5:
                    mNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
                    // Reloaded here because the bound device may have changed since onCreate.
                    this.deviceType=(String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
                    Log.e(TAG, "==>>deviceType: " + deviceType);

                    if (deviceType.equals("skmei"))
                    {
                        String nameinfo = "";
                        // Falls back to the number only when name is null; an empty name is sent
                        // as it is.
                        nameinfo = curMsg.name != null ? curMsg.name : curMsg.phoneNo;
                        mBluetoothLeService.missSmsOrNameData(nameinfo);

                        //按名称和内容长度计算各段的发送延迟
                        int delay_name = 4;
                        // Delay units are UTF-8 bytes / 12 + 1, capped at 8, each worth 1500 ms.
                        // Example: a 30-byte name gives 3 and a 100-byte body gives 9, capped to
                        // 8, so the body goes at 4500 ms, the time at 16500 ms and the count
                        // reminder at 19500 ms.
                        int delay_content = 6;
                        int delay_time = 2;
                        try
                        {
                            delay_name = ((curMsg.name != null ? curMsg.name : curMsg.phoneNo).getBytes("utf-8").length) / 12 + 1;
                            if (delay_name > 8)
                            {
                                delay_name = 8;
                            }
                            delay_content = curMsg.content.getBytes("utf-8").length / 12 + 1;
                            if (delay_content > 8)
                            {
                                delay_content = 8;
                            }
                            Log.i("test-data222:", "delay_name, delay_content, delay_time: " + delay_name + ", " + delay_content + ", " + delay_time);
                        } catch (UnsupportedEncodingException e)
                        {
                            // If the encoding lookup throws, the defaults 4 and 6 above stay in
                            // use.
                            e.printStackTrace();
                        }

                        mhander.postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                mBluetoothLeService.sendMisSmsData(curMsg.content);
                            }
                        }, delay_name * 1500);

                        mhander.postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                mBluetoothLeService.sendMisTime(curMsg.recvTimeMs);
                            }
                        }, (delay_name + delay_content) * 1500);

                        mhander.postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                mBluetoothLeService.otherMsgRemind(1, 8, mNum);
                            }
                        }, (delay_name + delay_content + delay_time) * 1500);


                    } else
                    {
                        if (deviceType.equals("BASIC")
                                || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse"))
                        {
                        	 //这是新来短信指令
                            orders = new byte[]{110, 1, -77, 1, 8, (byte) mNum, -113};
                            
                        } else
                        {
                            String sendName = "";
                            if (curMsg.name != null && curMsg.name.length() > 0)
                            {
                                sendName = curMsg.name;
                            } else
                            {
                                sendName = curMsg.phoneNo;
                            }

                            // Layout: 4 header bytes, name, 3 separator bytes, body, 1 end byte.
                            // Example: name "Ann" and body "Hi" give 3 + 5 + 3 + 2 = 13 bytes,
                            // length byte 8, name at 4 to 6, separators at 7 to 9, body at 10 to
                            // 11, end byte at 12.
                            int sendSize = sendName.getBytes().length + 5 + 3 + curMsg.content.getBytes().length;
                            // The body is cut to its first 95 bytes, so a frame holds at most the
                            // name plus 103 bytes.
                            if (curMsg.content.getBytes().length > 95)
                            {
                                sendSize = sendName.getBytes().length + 5 + 3 + 95;
                                Log.e(TAG, "--->msg.length > 95");
                            }

                            orders = new byte[sendSize];
                            orders[0] = 110;
                            orders[1] = 1;
                            orders[2] = 42;
                            // Only the low 8 bits are stored: a 30-byte name with a 95-byte body
                            // gives 128, stored as -128.
                            orders[3] = (byte) (sendSize - 5);
                            orders[4 + sendName.getBytes().length] = 32;
                            orders[5 + sendName.getBytes().length] = 2;
                            orders[6 + sendName.getBytes().length] = 58;
                            orders[sendSize - 1] = -113;
                            System.arraycopy(sendName.getBytes(), 0, orders, 4, sendName.getBytes().length);
                            if (curMsg.content.getBytes().length > 95)
                            {
                                System.arraycopy(curMsg.content.getBytes(), 0, orders, 7 + sendName.getBytes().length, 95);
                            } else
                            {
                                System.arraycopy(curMsg.content.getBytes(), 0, orders, 7 + sendName.getBytes().length, curMsg.content.getBytes().length);
                            }
                            Log.e(TAG, "--->sendSize = " + orders.length);
                        }
                    }


                    break;
                case 9:
                    // Count frames differ only in the byte after the length byte; each takes the
                    // total last computed by refreshMsgCount.
                    mNum = mailMsgCount;
                    orders = new byte[]{110, 1, 29, 1, 1, (byte) mNum, -113};
                    break;
                case 10:
                    mNum = calMsgCount;
                    orders = new byte[]{110, 1, 29, 1, 4, (byte) mNum, -113};
                    break;

                case 11:
                    //其他的
                    mNum = socMsgCount;
                    orders = new byte[]{110, 1, 29, 1, 32, (byte) mNum, -113};
                    break;
                case 12:
                    // The initial array is replaced in both branches below, so the device type
                    // alone picks the hide-call frame.
                    byte[] hideCall = new byte[]{110, 1, 29, 2, 64, (byte) 0, -113};
                    if (deviceType.equals("TIME")
                            || deviceType.equals("BASIC") || deviceType.equals("ZeFit2 Pulse"))
                    {
                        hideCall = new byte[]{110, 1, -77, 2, 64, (byte) 0, -113};
                    } else
                    {
                        hideCall = new byte[]{110, 1, 29, 2, 16, 1, -113};
                    }
                    orders = hideCall;
                default:
                    break;
            }
            // A null here means either an index without a case or the helper-driven device type,
            // whose commands were already issued above.
            if (orders != null)
            {
                this.mBluetoothLeService.sendDataToPedometer(orders);
                Log.d(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(orders));
            }

        }

    }


    /**
     * Builds the incoming-call name frame from the saved contact name, or the saved number when
     * the name is empty. Two of the three device-type branches write the data themselves and
     * return null; only the last returns a frame for the caller to send.
     */
    private byte[] getCallNameBytes()
    {
        byte[] bytes = null;
        Log.d(TAG, "--->getCallNameBytes()");

        String sendName = "";

        if ((gLastName.length() == 0 || gLastName == null || gLastName.equals("")))
        {
            sendName = gLastCallNo;
        } else
        {
            sendName = gLastName;
        }

        Log.i(TAG, "===>>gLastName: " + gLastName);
        Log.i(TAG, "===>>sendName: " + sendName);

        deviceType=(String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
        if (deviceType.equals("skmei"))
        {
        	 if (gLastName != null)
             {
                 mBluetoothLeService.inCallOrRecallData(0, gLastName);
             }
        } else if (deviceType.equals("BASIC")
                || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse"))
        {
            // 固定长度的来电包，名称最多52字节，直接写入特征值
            byte[] packet = new byte[56];
            packet[0] = 110;
            packet[1] = 1;
            packet[2] = -78;
            int len = sendName.getBytes().length;
            byte[] nameBytes = sendName.getBytes();
            if (len > 52)
            {
                len = 52;
            }
            System.arraycopy(nameBytes, 0, packet, 3, len);
            packet[packet.length - 1] = -113;
            mBluetoothLeService.writeDataToCharateristic1(packet);
        } else
        {
            //所有的数据加起来一共的长度
            bytes = new byte[5 + sendName.getBytes().length];

            bytes[0] = 110;
            bytes[1] = 1;

            if (deviceType.equals("BASIC")
                    || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse"))
            {
                bytes[2] = -78;
                Log.e(TAG, "==>>deviceType1: " + deviceType);
            } else
            {
                bytes[2] = 28;
                Log.e(TAG, "==>>deviceType2: " + deviceType);
            }

            bytes[3] = (byte) (sendName.getBytes().length);
            bytes[bytes.length - 1] = -113;
            System.arraycopy(sendName.getBytes(), 0, bytes, 4, sendName.getBytes().length);
        }

        return bytes;
    }

    /**
     * Builds the missed-call frame for sendOrderToDevice case 2, using the saved name or, if
     * empty, the saved number. The helper-driven device type is handled inside and gets null back.
     */
    private byte[] getMisCallNameBytes()
    {
        byte[] bytes = null;
        Log.d(TAG, "--->getMisCallNameBytes()");
        String sendName = "";

        if ((gLastName.length() == 0 || gLastName == null || gLastName.equals("")))
        {
            sendName = gLastCallNo;
        } else
        {
            sendName = gLastName;
        }

        deviceType=(String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
      
        if (deviceType.equals("skmei"))
        {
            //按名称长度计算提醒的延迟
            int delay_name = 4;
            String nameinfo="";
            nameinfo=sendName;
            try
            {
                // Same unit rule as the SMS path but each unit is 1000 ms: the eleven-zero
                // placeholder is 11 bytes, so 11 / 12 + 1 = 1 and the reminder follows after one
                // second.
                delay_name = (nameinfo.getBytes("utf-8").length) / 12 + 1;
                if (delay_name > 8)
                {
                    delay_name = 8;
                }
                Log.i("test-data222:", "delay_name :" + delay_name);
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            
            mBluetoothLeService.missCallOrNameData(nameinfo);

            mhander.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    mBluetoothLeService.otherMsgRemind(1, 2, 1);
                }
            }, delay_name * 1000);


        } else
        {

            if (deviceType.equals("BASIC")
                    || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse"))
            {
                // This group always gets the number, even when a contact name is saved.
                sendName = gLastCallNo;
                bytes = new byte[5 + sendName.getBytes().length];
            } else
            {
                bytes = new byte[5 + sendName.getBytes().length];

            }

            Log.i(TAG, "===>>gLastName: " + gLastName);
            Log.i(TAG, "===>>sendName: " + sendName);

            bytes[0] = 110;
            bytes[1] = 1;

            if (deviceType.equals("BASIC")
                    || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse"))
            {
                bytes[2] = -75;
            } else
            {
                bytes[2] = 40;
            }

            // The length byte holds only the low 8 bits of the byte length; the end byte sits
            // right after the name.
            bytes[3] = (byte) (sendName.getBytes().length);
            bytes[bytes.length - 1] = -113;
            System.arraycopy(sendName.getBytes(), 0, bytes, 4, sendName.getBytes().length);
        }

        return bytes;

    }

    /**
     * Binding is asynchronous: mBluetoothLeService stays null until onServiceConnected, so events
     * right after onCreate find no service. BIND_AUTO_CREATE creates BluetoothLeService if it is
     * not running.
     */
    public void bindLeService()
    {
        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, getApplication().BIND_AUTO_CREATE);
        // One receiver takes both the GATT broadcasts and the notification add and remove
        // broadcasts.
        IntentFilter localIntentFilter = BluetoothLeService.makeGattUpdateIntentFilter();
        localIntentFilter.addAction(MyNotification.NEW_NOTIFICATION);
        localIntentFilter.addAction(MyNotification.DEL_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= 33)
        {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            registerReceiver(mGattUpdateReceiver, localIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else
        {
            registerReceiver(mGattUpdateReceiver, localIntentFilter);
        }

    }

    // Code to manage Service lifecycle.
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mBluetoothLeService = null;
            Log.i(TAG, "Service DISCONNECT...");
        }
    };

    /**
     * Stages index 12 and sends or connects like the other paths; any exception, including a
     * failed setting read, is swallowed and nothing is sent.
     */
    private void hideCallingICON()
    {
        Log.e(TAG, "==>>hideCallingICON");
        try
        {

            boolean isShowCall = (Boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting", "NOTI_CALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);


            isNeedConnect = true;
            Needresponse = true;

            String mDeviceAddress = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
            BluetoothLeService.NeedSynTime = false;
            setSendIndex(12);


            if (BluetoothLeService.isConnected)
            {
                Log.d(TAG, "already connected ...");


                sendOrderToDevice(sendOrderIndex);

            } else
            {
                Log.d(TAG, "need connected ...");

                mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);

            }


        } catch (Exception e1)
        {
        }
    }

    /**
     * Looks the number up through the contacts phone-filter URI and returns the first display
     * name; no match, a null cursor or any exception gives null.
     */
    private String getContactNameByNumber(Context context, String number) throws Exception
    {
        try
        {
            Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/" + number);
            ContentResolver resolver = context.getContentResolver();
            // 查询
            Cursor cursor = resolver.query(uri, new String[]{"display_name"},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                String name = cursor.getString(0);
                Log.i(TAG, name);
                if (name != null)
                {
                    cursor.close();
                    return name;
                }
            }

            return null;
        } catch (Exception e)
        {
            return null;
        }

    }

    /**
     * Two uppercase hex digits per byte, with the byte masked to 0 to 255 first: {110, -113} gives
     * "6E8F"; null gives "".
     */
    private String bytes2HexString(byte[] b)
    {
        String ret = "";
        if (b != null)
        {
            for (int i = 0; i < b.length; i++)
            {
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() == 1)
                {
                    hex = '0' + hex;
                }
                ret += hex.toUpperCase();
            }
        }

        return ret;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.e(TAG, "-----test time stamp: 1441070630 = " + NumberUtils.timeStamp2format(1441070630L));
        Log.e(TAG, "-----test time stamp: 1441070630 = " + NumberUtils.utcTimeStamp2format(1441070630L) + "(urc)");
        Log.d(TAG, "MyNotiPushService  Create.............");
        // Backdated by 50 s so the first restart check passes about 11 s after creation: the whole
        // seconds elapsed must exceed 60, and 61000 / 1000 is the first value that does.
        lastSyncCheckTimeStamp = System.currentTimeMillis() - 50000;

        // Read before the call listener is registered because its IDLE and OFFHOOK branches call
        // deviceType.equals.
        this.deviceType = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);

        Log.e(TAG, "==>>deviceType: " + deviceType);
        smsList = new ArrayList<Msginfo>();


        getPhoneStatus();
        registerObserver();
        bindLeService();

        // Taken after the observer is registered; this baseline keeps messages already unread from
        // being pushed.
        unReadsmsNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
        Log.e("", "未读短信===" + unReadsmsNum);

        tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        customPhoneListener = new MyCallListener(this);



         tm.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        initReceiver();
        timer = new Timer();
        // The task runs on the Timer's own background thread every second, starting after one
        // second, and reads and writes fields that the main-thread handlers also use.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // The pending command expires 8 s after setSendIndex. With the link down then, an
                // SMS push gets no acknowledgement: the next SMS goes out and syncs go on.
                if (System.currentTimeMillis() - recentSetTime > 8000)
                {
                    sendOrderIndex = -3;
                    if (!BluetoothLeService.isConnected)
                    {
                        isSendingSms = false;
                        isPushingMsg = false;
                    }
                }

                // Restart requires all of: no command sent in the last 60 s, more than 60 whole
                // seconds since the last check, no sport-data sync running, and the screen on.
                if (Math.abs(System.currentTimeMillis() - BluetoothLeService.lastSendCommandTime) > 60000
                        && (Math.abs(System.currentTimeMillis() - lastSyncCheckTimeStamp) / 1000) > AUTOSYN_INTERVAL && !PublicData.isSynningSportData
                        && PublicData.isScreenOn)
                {
                    lastSyncCheckTimeStamp = System.currentTimeMillis();
                    boolean isAwaysOn = (Boolean) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "ALWAYS_ON_KEY", ConfigHelper.DATA_BOOLEAN);
                    // the stored setting is overridden: always on
                    isAwaysOn = true;
                    String sn = (String) ConfigHelper.getSharePref(PublicData.appContext2, "setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
                    // Bound only when the stored device id is non-null and non-empty.
                    boolean isBinded = sn == null || "".equals(sn) ? false : true;
                    Log.d(TAG, "onCreate: isBinded=" + isBinded);
                    if (isAwaysOn && isBinded)
                    {
                        Log.d(TAG, "start new SynBlueData Service");
                        Intent intent = new Intent(getApplicationContext(), SynBlueToothDataService.class);
                        Log.d(TAG, "Stop  SynBlueData Service");
                        // Stops, then waits 500 ms on the timer thread before starting again, so
                        // the sync service comes back as a fresh start.
                        stopService(intent);
                        try
                        {
                            Thread.sleep(500);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "Start  SynBlueData Service");
                        startService(intent);

                    } else
                    {
                        Log.d(TAG, "isBinded:" + isBinded + "  isAwaysOn:" + isAwaysOn);
                    }


                }
            }
        }, 1000, 1000);
    }

    /**
     * Static, so the 500 ms debounce spans listener instances.
     */
    private static long lastCallstateTimeStamp = 0;

    /**
     * Every staged command goes through here so the timer can expire it: an index set at t = 0 is
     * reset to -3 on the first tick after 8000 ms.
     */
    private void setSendIndex(int i)
    {
        recentSetTime = System.currentTimeMillis();
        sendOrderIndex = i;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterObserver();
        // LISTEN_NONE stops call-state callbacks for this listener.
        tm.listen(customPhoneListener, PhoneStateListener.LISTEN_NONE);
        unReceiver();
        // Cleared before the service is closed, so code reading the static flag afterwards treats
        // the link as down.
        BluetoothLeService.isConnected = false;
        unbindService(mServiceConnection);
        if (null != mBluetoothLeService)
        {
            mBluetoothLeService.real_close();
        }
        unregisterReceiver(mGattUpdateReceiver);
        timer.cancel();
        timer = null;
    }

    /**
     * Time of the last setSendIndex; the timer measures the 8 s expiry from it.
     */
    private long recentSetTime = 0L;
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode)
            {
                return;
            }

            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action))
            {
                Log.d(TAG, "Connected......................");

                mConnected = true;

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action))
            {
                Log.d(TAG, "DisConnected......................");
                mConnected = false;

            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action))
            {
                Log.d(TAG, "DISCOVERD......................");
                Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);

                // The staged index is read now, not when connect was asked for: it may have been
                // replaced by a later event, or reset to -3 if discovery took more than 8 s.
                if (isNeedConnect)
                {
                    isNeedConnect = false;
                    sendOrderToDevice(sendOrderIndex);
                }


            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action))
            {
                if (!Needresponse)
                {
                    Log.d(TAG, "--Not Need Response");
                    return;

                }

                // The packet reaches parseBytesArray as it arrives; that method ignores anything
                // that is not the 6-byte acknowledgement.
                byte[] bytesArray = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(bytesArray));
                parseBytesArray(bytesArray);


            } else if (intent.getAction().equals(MyNotification.NEW_NOTIFICATION))
            {
                // The package name comes from the "event" extra; the first package test that
                // matches wins, so each notification raises exactly one counter.
                String pkgName = intent.getStringExtra("event");

                if (pkgName != null)
                {
                    Log.d("new-test3", "get event :" + pkgName);

                    //gmail
                    if (pkgName.toLowerCase().contains("com.google.android.gm"))
                    {
                        gmailCount += 1;
                        setSendIndex(9);
                    } else if (pkgName.contains("com.outlook.Z7"))
                    {
                        outlookcount += 1;
                        setSendIndex(9);
                    }
                    //qq邮箱
                    else if (pkgName.toLowerCase().contains("com.tencent.androidqqmail"))
                    {
                        qqmailCount += 1;
                        setSendIndex(9);
                    }//android系统自带calendar
                    else if (pkgName.toLowerCase().contains("com.android.calendar") || pkgName.toLowerCase().contains("com.bbk.calendar") || pkgName.toLowerCase().contains("com.htc.calendar"))
                    {
                        androidCalCount += 1;
                        setSendIndex(10);
                    } else if (pkgName.toLowerCase().contains("com.google.android.calendar"))
                    {
                        gCalCount += 1;
                        setSendIndex(10);
                    } else if (pkgName.toLowerCase().contains("com.tencent.qqlite"))
                    {
                        qqLiteCount += 1;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.tencent.mobileqq"))
                    {
                        qqCount += 1;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.facebook.katana") || pkgName.toLowerCase().contains("com.facebook.orca"))
                    {

                        facebCount += 1;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.twitter.android"))
                    {

                        twitterCount += 1;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.whatsapp"))
                    {

                        whatAppCount += 1;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.tencent.mm"))
                    {

                        weixiCount += 1;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("jp.naver.line.android"))
                    {

                        lineCount += 1;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.skype.android.verizon"))
                    {
                        skype1Count += 1;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.skype.polaris") || pkgName.toLowerCase().contains("com.skype.rover"))
                    {
                        skype2Count += 1;
                        setSendIndex(11);
                    } else if (pkgName.toLowerCase().contains("com.instagram.android"))
                    {

                        instCount += 1;
                        setSendIndex(11);
                    }


                    // A package matching no test stages nothing, so this check sees whatever was
                    // staged last; -3 (nothing staged, or expired by the timer) ends here.
                    if (sendOrderIndex < -1)//此时没有命令需要发送，
                    {
                        return;
                    }

                    sendOrderType = 3;
                    // Totals are recomputed before sending so the frame carries the counter just
                    // raised. Example: two notifications from mail packages make mailMsgCount 2,
                    // sent through case 9.
                    refreshMsgCount();//更新所有的包信息

                    Log.d("new-test3", "add noti:  :" + pkgName + ":sendindex :" + sendOrderIndex);

                    boolean is_email_on = false;
                    boolean is_soc_on = false;
                    boolean is_cal_on = false;
                    // If a switch read throws, the switches not yet read stay false and their
                    // categories send nothing; the counters above were still raised.
                    try
                    {
                        is_email_on = (Boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting", "NOTI_EMAILSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
                        is_soc_on = (Boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting", "NOTI_SOCSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
                        is_cal_on = (Boolean) ConfigHelper.getSharePref(getApplicationContext(), "setting", "NOTI_CALSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
                        Log.i(TAG, "===>>" + "is_email: " + is_email_on + ", is_soc_on: " + is_soc_on + ", is_cal_on: " + is_cal_on);
                    } catch (Exception e)
                    {
                    }
                    // A category is sent only if its switch is on; a staged index outside 9 to 11
                    // sends nothing here.
                    if ((sendOrderIndex == 9 && is_email_on) ||
                            (sendOrderIndex == 10 && is_cal_on) ||
                            (sendOrderIndex == 11 && is_soc_on))
                    {
                        isNeedConnect = true;
                        Needresponse = true;

                        mDeviceAddress = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                        BluetoothLeService.NeedSynTime = false;


                        if (BluetoothLeService.isConnected)
                        {
                            Log.d(TAG, "already connected ...");
                            sendOrderToDevice(sendOrderIndex);

                        } else
                        {
                            Log.d(TAG, "need connected ...");

                            mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);

                        }
                    }


                }

            } else if (intent.getAction().equals(MyNotification.DEL_NOTIFICATION))
            {
                // Removal sets that package's counter to zero instead of subtracting one, sends no
                // command and does not refresh the totals; the device sees the lower count only
                // with the next new notification.
                String pkgName = intent.getStringExtra("event");

                if (pkgName != null)
                {

                    //gmail
                    if (pkgName.toLowerCase().contains("com.google.android.gm"))
                    {
                        gmailCount = 0;

                    } else if (pkgName.contains("com.outlook.Z7"))
                    {
                        outlookcount = 0;
                    }
                    //qq邮箱
                    else if (pkgName.toLowerCase().contains("com.tencent.androidqqmail"))
                    {
                        qqmailCount = 0;
                    }//android系统自带calendar
                    else if (pkgName.toLowerCase().contains("com.android.calendar") || pkgName.toLowerCase().contains("com.bbk.calendar") || pkgName.toLowerCase().contains("com.htc.calendar"))
                    {
                        androidCalCount = 0;
                    } else if (pkgName.toLowerCase().contains("com.google.android.calendar"))
                    {
                        gCalCount = 0;

                    } else if (pkgName.toLowerCase().contains("com.tencent.qqlite"))
                    {
                        qqLiteCount = 0;

                    } else if (pkgName.toLowerCase().contains("com.tencent.mobileqq"))
                    {
                        qqCount = 0;

                    } else if (pkgName.toLowerCase().contains("com.facebook.katana") || pkgName.toLowerCase().contains("com.facebook.orca"))
                    {

                        facebCount = 0;

                    } else if (pkgName.toLowerCase().contains("com.twitter.android"))
                    {
                        twitterCount = 0;

                    } else if (pkgName.toLowerCase().contains("com.whatsapp"))
                    {
                        whatAppCount = 0;

                    } else if (pkgName.toLowerCase().contains("com.tencent.mm"))
                    {
                        weixiCount = 0;
                    } else if (pkgName.toLowerCase().contains("jp.naver.line.android"))
                    {

                        lineCount = 0;

                    } else if (pkgName.toLowerCase().contains("com.skype.android.verizon"))
                    {
                        skype1Count = 0;

                    } else if (pkgName.toLowerCase().contains("com.skype.polaris") || pkgName.toLowerCase().contains("com.skype.rover"))
                    {
                        skype2Count = 0;

                    } else if (pkgName.toLowerCase().contains("com.instagram.android"))
                    {
                        instCount = 0;

                    }

                    if (sendOrderIndex < -1)//此时没有命令需要发送，
                    {
                        return;
                    }
                    Log.d("new-test3", "add noti:  :" + pkgName + ":sendindex :" + sendOrderIndex);
                    Log.d("new-test3", "remove noti: " + pkgName);
                }

            }
        }
    };

}
