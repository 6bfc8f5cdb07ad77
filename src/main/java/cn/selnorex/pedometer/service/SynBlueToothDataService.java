/*
 * Runs one background sync with a paired pedometer over Bluetooth LE. It binds BluetoothLeService,
 * connects to the MAC address stored in preferences and, once GATT services are discovered, drives
 * a request/reply exchange in which orderType names the next command. Each reply arrives as
 * ACTION_DATA_AVAILABLE and goes through parseBytesArray, which sets the next orderType and calls
 * sendOrderToDevice; that method writes the matching bytes 200 ms later. Sport, sleep and
 * heart-rate records collect in lists, and AsyncTasks write them to the database; the sport and
 * sleep tasks then send the delete command for that data. The sync ends by posting CANCEL, which a
 * 60-second timer also posts; CANCEL records last-sync preferences, starts UploadDataService and
 * stops this service.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.model.HeartRateData;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportDataCache;
import cn.selnorex.pedometer.model.SportsData;
import cn.selnorex.pedometer.model.SportsEveryDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Started service with no binder, since onBind returns null; onCreate resets the per-sync state
 * through initService.
 */
public class SynBlueToothDataService extends Service {
    private static final String TAG = "SynBlueToothDataService";
    private static final int STOPSPLASH = 0;
    private static final int RESULT_DATA_LOADED = 333;
    /**
     * Public flag raised in initService and lowered in onDestroy, so other code can see that an
     * automatic sync is running.
     */
    public static boolean isInAutoSynMode = false;
    private static final int UNFINISH_CLOSE = 1111;
    private static final int FINISH_CLOSE = 1112;
    private static final int CANCEL = 9999;
    public static final String CURRENT_SLEEP_MODE_ON = "cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_ON";
    public static final String CURRENT_SLEEP_MODE_OFF = "cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_OFF";
    private static final int SLEEP_MODE_ON = 111;
    private static final int SLEEP_MODE_OFF = 100;
    private static final int SPORTS_DATA_LOADED = 11333;
    private static final int SLEEP_DATA_LOADED = 11222;
    private static final long SPLASHTIME = 3000;
    /**
     * Deadline for the whole sync: UNFINISH_CLOSE is posted this far ahead and turns into CANCEL.
     */
    private static final long TIME_PERIOD = 60*1000;
    private boolean mConnected = false;
    private boolean mServiceDiscovered = false;
    private boolean isReaded = false;
    private boolean isSynSportDataFinish = false;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothGattService mGattPedometerService;
    private BluetoothGattCharacteristic mGattPedometerCharacteristic_1;
    private BluetoothGattCharacteristic mGattPedometerCharacteristic_2;
    private List<SportsData> mGetPedometerSportsDataList;
    private List<SleepData> mGetPedometerSleepDataList;
    private List<HeartRateData> mGetPedometerHeartRateDataList;
    private List<SportsData> mSportsDataListFromDb;
    private List<SportDataCache> mSportDataCacheList;
    private List<SleepData> mLocalSleepDataList;
    private SleepData lastRecvSleepData;
    private DBService dbService;
    private DBService2 dbService2;
    private int sportdata_count =0;//本地存储运动包数
    private int sleepdata_count =0;//本地存储睡眠包数
    private int cursport_count=0; //当前接收运动数据包数
    private int cursleep_count = 0; //当前接收睡眠数据包数
    /**
     * Shared count of GATT timeouts and disconnects; once it passes 20, the receiver posts CANCEL.
     */
    private int total=0;
    private String mDeviceAddress="";
    private HttpUtil httpUtil = new HttpUtil();

    private String deviceType;
    int battery = 0;
    /**
     * Number of the command chosen last. sendOrderToDevice maps it to bytes, and the timeout and
     * service-discovered paths resend it, so setting it before a reconnect decides where the
     * exchange resumes.
     */
    private int orderType=0;
    /**
     * Starts at 0. The first 6-byte reply with 0x01 in its third byte resends the current order
     * once and sets this to 1; the battery reply also sets it to 1.
     */
    private int retValue = 0;
    /**
     * Set to -1 before each send and on each incoming packet, and back to 0 by several recognised
     * replies; it is read only in the UNFINISH_CLOSE log line.
     */
    private int finishValue = -1;
    /**
     * Becomes 1 when the daily summary packet is parsed; CANCEL reads it to choose IS_FINISH_DATA
     * 0 over -1 when the sport sync did not finish.
     */
    private int isfinishTotal = -1;
    private int currentSleeps;
    private int currentSteps;
    private String lastTime;
    private String lastDate;
    private boolean mIsBind = false;
    private boolean isSaveData = false;
    private boolean isBack = false;

    /**
     * Each sport record packet sets this false. It goes back to true once the received records are
     * handed to a save task with matching counts.
     */
    private boolean	isGetSportsDataFinished = true;
    /**
     * Each sleep record after the preparation packet clears this, and the sleep end reply sets it
     * again; it is only logged on disconnect.
     */
    private boolean	isGetSleepDataFinished = true;
    /**
     * Set by the heart-rate packets: true when the mode byte is outside 0x80–0x83, which marks the
     * last record, and reset once that record is handled.
     */
    private boolean	isGetHeartRateDataFinished = false;
    private int	lastHeartVal = 0;

    private int TotalStepCount = 0;
    private int	totalStep = 0;
    private double totaldis = 0;
    private int totalCal = 0;

    public int heartRate_avg;
    public int heartRate_max;
    public int heartRate_min;
    public int heartRate_cur;
    public long heartRate_start_time_stamp;
    public long heartRate_end_time_stamp;
    /**
     * Step length used for distance. It stays 0 until a 20-byte summary packet is parsed, so sport
     * records cached before then get zero distance.
     */
    private float stepLength = 0.0f;
    /**
     * Used by both sport and heart-rate parsing for the near-duplicate check, so a heart-rate
     * record that follows sport data is compared with the last sport timestamp.
     */
    private long	lastTimeStamp = 0;			// last parsed record's timestamp

    /**
     * Posts STOPSPLASH, which stops the service after SPLASHTIME (3 s).
     */
    private void sendDelayedMsg() {
        Message msg = new Message();
        msg.what = STOPSPLASH;
        mHandler.sendMessageDelayed(msg, SPLASHTIME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "SynBlue..Service OnCreate");
        initService();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Prepares one sync run. It flags the sync as active, loads the stored MAC address and the
     * sport rows already in the database for duplicate checks, and sets the first command to 8. It
     * then arms the 60-second deadline and binds BluetoothLeService, whose connection starts the
     * exchange.
     */
    private void initService(){
        PublicData.isSynningSportData = true;
        isInAutoSynMode = true;
        mServiceDiscovered = false;
        httpUtil = new HttpUtil(this);

        mDeviceAddress =(String) ConfigHelper.getSharePref(SynBlueToothDataService.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
        Logger.i(TAG, "mac=" + mDeviceAddress);
        dbService = new DBService(this);
        dbService2 = new DBService2(this);

        // Command 8 is sent first, once services are discovered; its acknowledgement moves the
        // exchange to command 1.
        orderType = 8;
        mGetPedometerSleepDataList = new ArrayList<>();
        mGetPedometerSportsDataList = new ArrayList<>();
        mGetPedometerHeartRateDataList = new ArrayList<>();
        mSportsDataListFromDb = new ArrayList<>();
        mSportDataCacheList = new ArrayList<>();
        mSportDataCacheList.clear();
        mLocalSleepDataList = new ArrayList<>();
        lastRecvSleepData = new SleepData(0, 0L);


        // Snapshot used by isUniqueSportData. It is not refreshed during the run, so records saved
        // in this run are not in it.
        mSportsDataListFromDb = dbService.getAllSportsDataList();

        Log.d(TAG, "initService: start:"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // The sync ends through CANCEL 60 seconds after start if it has not ended before;
        // onDestroy removes this close message.
        mHandler.sendEmptyMessageDelayed(UNFINISH_CLOSE, TIME_PERIOD);
        // The packet counters start at 0, so the count checks at the end of the sport and sleep
        // transfers compare only this run's packets.
        sportdata_count = 0;
        sleepdata_count = 0;
        cursport_count = 0;
        cursleep_count = 0;
        count = 0;
        // Binding comes last because onServiceConnected calls connect, which needs mDeviceAddress
        // and the lists set above.
        bindLeService();
    }

    /**
     * Ends the run. It clears both sync flags and drops the pending deadline so a stopped service
     * gets no late CANCEL. If bindLeService ran, it also unbinds, unregisters the receiver and
     * closes the BLE link.
     */
    @Override
    public void onDestroy() {
        PublicData.isSynningSportData = false;
        isInAutoSynMode = false;
        mHandler.removeMessages(UNFINISH_CLOSE);

        Logger.w(TAG,"SynBlueService onDestroy()-->");
        // mIsBind guards the unregister, because Android's unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        if(mIsBind){
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if(mBluetoothLeService!=null){
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Marks the service as bound before binding, then registers mGattUpdateReceiver for the
     * BluetoothLeService actions so that every GATT event and reply reaches this class.
     */
    public void bindLeService(){
        Log.d(TAG,"bind Service..");
        mIsBind = true;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    /**
     * 是否存在相同的运动数据
     * @param newData 新的数据
     * @return true,不存在相同数据
     */
    private boolean isUniqueSportData(SportsData newData){
        // Compares only sport_time_stamp against the rows loaded in initService. A null or empty
        // snapshot makes every record unique, and the scan is linear for each record.
        boolean isUnique = true;
        if(mSportsDataListFromDb == null || mSportsDataListFromDb.size() == 0){
            return isUnique;
        }
        for(SportsData mData : mSportsDataListFromDb){
            if(newData.sport_time_stamp == mData.sport_time_stamp){
                isUnique = false;
                break;
            }
        }
        return isUnique;
    }

    /**
     * Dispatches one notification packet by its length, first byte 0x6e, command byte and final
     * 0x8f. Each matching branch stores what the packet carries and usually sets orderType and
     * sends the next command, so this method is the sync's state machine. Most checks are separate
     * if statements, so one packet can match more than one branch, evaluated top to bottom.
     */
    private void parseBytesArray(byte[] bytes){
        // Battery reply: the hex digits of the fourth byte are read back as a decimal number, so
        // 0x04 gives 4 and 0x20 gives 20.
        if(bytes.length == 5 && bytes[0]==0x6e && bytes[1]==0x01 && bytes[2]==0x00 &&bytes[4]==(byte)0x8f){
            finishValue=0;
            battery = Integer.valueOf(Integer.toHexString(bytes[3]));
            String batteryPercent;
            // The percentage is for the log only. A value of 20 reads as 100.00%, 4 gives (4 − 1)
            // / 6.0 × 100 = 50.00%, and values above 20 read as 0.00%; the raw value is what gets
            // stored.
            if(battery == 20){
                batteryPercent = "100.00%";
            }else if(battery < 20){
                batteryPercent = (String.format("%.2f", (battery - 1) / 6.0 * 100)) + "%";
            }else{
                batteryPercent = "0.00%";
            }

            Log.d(TAG, "parseBytesArray: battery=" + battery + ", " + "batteryPercent=" + batteryPercent);
            ConfigHelper.setSharePref(this, "setting", "BATTERY_ITEM_KEY", battery);
            // The local date and time of this reply become the last-sync date and time that CANCEL
            // stores.
            lastDate= new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            lastTime = new SimpleDateFormat("HH:mm").format(new Date());

            // After the battery reply the exchange continues with command 7, and retValue = 1
            // stops the generic 6-byte check below from resending.
            retValue = 1;
            orderType = 7;
            sendOrderToDevice(orderType);
        }
        // Matches any 6-byte reply with 0x01 in its third byte, including the acknowledgements and
        // end markers parsed further down, so it also runs on those packets. It resends the
        // current order only while retValue is still 0, which happens at most once.
        if(bytes.length == 6 && bytes[0] == 0x6e &&bytes[2] == 0x01 ){
            finishValue = 0;
            if(retValue == 0 && mServiceDiscovered){
                sendOrderToDevice(orderType);
            }
            retValue = 1;
        }

        // Profile reply: byte 3 is stored as SEX_OLD_ITEM (true when it is 0) and byte 8 as
        // HEIGHT_OLD_ITEM. The daily summary later uses both for step length, and command 11
        // follows.
        if(bytes.length == 12 && bytes[0]==0x6e && bytes[1]==0x01 &&(bytes[2]==0x0b || bytes[2] ==0x08) && bytes[11]==(byte)0x8f){
            boolean issex = false;
            int sexByte = NumberUtils.byteToInt(new byte[]{ bytes[3] });
            if(sexByte==0){
                issex = true;
            }
            int height = NumberUtils.byteToInt(new byte[] { bytes[8] });

            Log.d(TAG, "<<issex:"+sexByte+"|bytes[3]:"+bytes[3]+"|bytes[8]:"+bytes[8]+"|height:"+height);
            ConfigHelper.setSharePref(this, "setting", "SEX_OLD_ITEM", issex);
            ConfigHelper.setSharePref(this, "setting", "HEIGHT_OLD_ITEM", height);

            orderType = 11;
            sendOrderToDevice(orderType);
        }else if(bytes.length == 6 && bytes[0] == 0x6e && bytes[1] == 0x01 && bytes[2]==0x01 &&
                (bytes[3] == 0x32 ||  bytes[3] == 0x17) &&  bytes[5] == (byte)0x8f){
            if(bytes[4] == 0x00){
                // Chain: 8 leads to 1, which starts the transfer; 9 (after the sport save) leads
                // to 2 after a delay; 10 (after the sleep save) ends with CANCEL; any other order
                // restarts at 1.
                switch (orderType){
                    case 8:
                        Log.d(TAG,"set manual delete data success!");
                        orderType = 1;
                        sendOrderToDevice(orderType);
                        break;
                    case 9:
                        Log.d(TAG, "manual delete sportdata success!");
                        orderType = 2;
                        // This extra 200 ms is added on top of the 200 ms delay inside
                        // sendOrderToDevice.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendOrderToDevice(orderType);
                            }
                        }, 200);
                        break;
                    case 10:
                        Log.d(TAG, "manual delete sleepdata success!");
                        mHandler.sendEmptyMessage(CANCEL);
                        // orderType becomes 11, so any further acknowledgement of this form lands
                        // in the default branch and sends command 1.
                        orderType++;
                        break;
                    default:
                        orderType = 1;
                        sendOrderToDevice(orderType);
                        break;
                }
            }else{
                Log.d(TAG,"set manual delete data Fail, cursend Order :"+orderType);
                mHandler.sendEmptyMessage(CANCEL);
            }
        }else if(bytes.length == 8 && bytes[0] == 0x6e && bytes[1] == 0x01 && (bytes[2] == 0x12 ||
                bytes[2] == 0x0d) && bytes[7]==(byte)0x8f){
            sportdata_count = NumberUtils.byteReverseToInt(new byte[] { bytes[3], bytes[4], bytes[5], bytes[6]});
            Log.d(TAG, "sport data count:" + sportdata_count);
            orderType = 5;
            sendOrderToDevice(orderType);
        }else if(bytes.length == 8 && bytes[0] == 0x6e && bytes[1] == 0x01 && (bytes[2] == 0x15||
                bytes[2] == 0x10) && bytes[7]==(byte)0x8f){
            sleepdata_count = NumberUtils.byteReverseToInt(new byte[] { bytes[3], bytes[4], bytes[5], bytes[6]});
            Log.d(TAG, "sleep data count:" + sleepdata_count);
            orderType = 4;
            sendOrderToDevice(orderType);
        }
        // Daily summary: bytes 3–6, 7–10, 11–14 and 15–18 are read as energy, calories, steps and
        // goal energy. Steps, calories and the derived distance go to preferences and to the total
        // fields, and command 13 follows.
        if(bytes.length == 20 && bytes[0]==0x6e && (bytes[2]==0x0f || bytes[2]==0x0a) &&bytes[19]==(byte)0x8f){
            finishValue = 0;
            boolean sex = (boolean)ConfigHelper.getSharePref(SynBlueToothDataService.this, "setting", "SEX_OLD_ITEM", ConfigHelper.DATA_BOOLEAN);
            int storedHeight = (int)ConfigHelper.getSharePref(SynBlueToothDataService.this, "setting", "HEIGHT_ITEM", ConfigHelper.DATA_INT);
            String sheight = (String)ConfigHelper.getSharePref(SynBlueToothDataService.this, "setting", "info_height", ConfigHelper.DATA_STRING);
            String hUnit = (String)ConfigHelper.getSharePref(SynBlueToothDataService.this, "setting", "heightunit", ConfigHelper.DATA_STRING);
            int height = 0;
            if("0".equals(hUnit)){
                try {
                    height = (int) (Float.valueOf(sheight) * 2.54);
                } catch (Exception e) {
                }
            }else{
                try {
                    height = (int) Float.valueOf(sheight).floatValue();
                } catch (Exception e) {
                }
            }

            // The step length below uses HEIGHT_OLD_ITEM from the profile reply; info_height only
            // decides whether the fixed default applies.
            int height_old = (int)ConfigHelper.getSharePref(SynBlueToothDataService.this, "setting", "HEIGHT_OLD_ITEM", ConfigHelper.DATA_INT);
            Log.d(TAG, "<<===height-old:"+height_old);
            height = height_old;
            // Step length is height × 0.415 when the stored flag is true and height × 0.413
            // otherwise, so 170 gives 70.55 and 160 gives 66.08. When info_height is empty, the
            // fixed 70.55 or 66.08 is used instead.
            if(sex){
                if("".equals(sheight)){
                    stepLength=70.55f;
                }else{
                    stepLength=(float) (height * 0.415);
                }
            }
            else{
                if("".equals(sheight)){
                    stepLength=66.08f;
                }else{
                    stepLength= (float) (height * 0.413);
                }
            }

            currentSteps=NumberUtils.byteReverseToInt(new byte[] {bytes[11],bytes[12],bytes[13],bytes[14]});
            Log.d(TAG, "汇总数据 steps :"+currentSteps);
            Log.d("test-data", "汇总数据 steps :" + currentSteps);
            int targetSteps=(int)ConfigHelper.getSharePref(SynBlueToothDataService.this, "setting", "total_target_steps_key", ConfigHelper.DATA_INT);
            SportsEveryDate mData=new SportsEveryDate();
            Calendar calendar = Calendar.getInstance();
            mData.date_time_stamp = TimesrUtils.getTimesMorning(calendar);
            mData.date_steps = currentSteps;
            mData.date_cal = NumberUtils.byteReverseToInt(new byte[] {bytes[7],bytes[8],bytes[9],bytes[10]});
            mData.date_energy = NumberUtils.byteReverseToInt( new byte[] {bytes[3],bytes[4],bytes[5],bytes[6]});
            mData.date_goal_energy=NumberUtils.byteReverseToInt(new byte[] {bytes[15],bytes[16],bytes[17],bytes[18]});
            Logger.i(TAG, "SportsEveryDate=" + mData);
            // Distance = steps × stepLength / 100, truncated to an int; for example, 1000 steps at
            // 70.55 give 705.5, stored as 705.
            int distance = (int) (currentSteps * stepLength / 100.0f);
            ConfigHelper.setSharePref(this, "setting", "cur_steps_total", currentSteps);
            ConfigHelper.setSharePref(this, "setting", "cur_calories_total", mData.date_cal);
            ConfigHelper.setSharePref(this, "setting", "cur_dis_total", distance);

            // The totals are kept in fields as well as in preferences; totaldis holds the
            // truncated int distance.
            totalStep = currentSteps;
            totaldis = distance;
            totalCal = mData.date_cal;
            isfinishTotal = 1;
            orderType = 13;
            sendOrderToDevice(orderType);
        }

        // Sleep end reply, whose fourth byte matches command 4. On status 0 with a packet count
        // equal to sleepdata_count, the deduplicated cache is saved and DBSaveSleepDataTask stores
        // the full list; its completion sends delete command 10. A count mismatch or an error
        // status ends with CANCEL.
        if(bytes.length == 6 && bytes[0] == 0x6e && bytes[2] ==0x01 && (bytes[3] == 0x31 || bytes[3] == 0x16) && bytes[5] == (byte)0x8f){
            finishValue = 0;
            isGetSleepDataFinished = true;
            if(bytes[4] == 0x00){
                Logger.d(TAG, "<<===>>后台线程启动-->要保存的睡眠数据条数="+ mGetPedometerSleepDataList.size()+"<--");
                if(cursleep_count == sleepdata_count){
                    Log.d(TAG, "cursleep_count:"+cursleep_count+"  sleepdata_count:"+sleepdata_count+"  is equal");
                    dbService.saveSleepCacheDataList(mLocalSleepDataList);
                    mLocalSleepDataList.clear();
                    new DBSaveSleepDataTask().execute(mGetPedometerSleepDataList);
                }else {
                    Log.d(TAG, "cursleep_count:"+cursleep_count+"  sleepdata_count:"+sleepdata_count+"  Not equal !!");
                    mHandler.sendEmptyMessage(CANCEL);
                }
            }else {
                mHandler.sendEmptyMessage(CANCEL);
            }
        }
        // Sleep record: byte 3 holds the type in its low 7 bits, and its high bit, when clear,
        // marks the last record; bytes 4–7 hold the device timestamp.
        if(bytes.length == 9 && bytes[0] == 0x6e && (bytes[2] == 0x13 || bytes[2] == 0x0e) && bytes[8] == (byte)0x8f){
            finishValue = 0;
            Logger.i(TAG, ">>RS收到睡眠详细数据-->1");
            for (int i = 0; i < bytes.length; i++) {
                Log.i(TAG, ">>>RS-收到睡眠详细数据bytes[" + i + "]:"
                        + bytes[i]);
            }
            // The count goes up before the checks below, so the 0x12 packet and repeated records
            // still count toward the match with sleepdata_count.
            cursleep_count++;
            Log.d(TAG, "cursleep count :" + cursleep_count);

            // A fourth byte of 0x12 is counted but produces no stored sleep entry.
            if(bytes[3]==(byte)0x12){
                Log.d(TAG, "prep.. SleepTime Set");
                return;
            }

            isGetSleepDataFinished = false;
            SleepData mData=new SleepData();
            /**当前类型*/
            int type=NumberUtils.byteToInt(new byte[] {(byte) (bytes[3]&0x7f)});

            /**当前时间戳*/
            long d=NumberUtils.byteReverseToInt(new byte[] {bytes[4],bytes[5],bytes[6],bytes[7]});

            // getRawOffset is in milliseconds and leaves out daylight saving.
            TimeZone tz = TimeZone.getDefault();
            int offset = tz.getRawOffset();

            Calendar calendar = Calendar.getInstance();
            long time = calendar.getTimeInMillis();
            long timeCurrent = time/1000;
            Log.d(TAG, "parseBytesArray: offset=" + offset);


            long sleep_time_stamp;
            // The offset < 0 branch and the else branch both give d + 28800 − offset/1000 seconds.
            // For example, UTC+8 (28 800 000 ms) gives d, UTC gives d + 28800, and UTC−5 gives d +
            // 18000 + 28800 = d + 46800.
            if(offset == 8){
                sleep_time_stamp = d;
            }else if(offset < 0){
                sleep_time_stamp = d + (28800 + Math.abs(offset /1000));
            }else{
                sleep_time_stamp = (d + 28800) - offset / 1000;
            }

            Log.d(TAG, "parseBytesArray: d=" + d + ", format: " + NumberUtils.timeStamp2format(d));
            Log.d(TAG, "parseBytesArray: sleep_time_stamp=" + sleep_time_stamp +
                    ", format: " + NumberUtils.timeStamp2format(sleep_time_stamp));
            Log.d(TAG, "parseBytesArray: timeCurrent=" + timeCurrent +
                    ", format: " + NumberUtils.timeStamp2format(timeCurrent));

            /**赋值*/
            mData.sleep_type=type;
            mData.sleep_time_stamp=sleep_time_stamp;

            /**只有与上一条记录不同的数据才放入本地缓存*/

            if(mData.sleep_type != lastRecvSleepData.sleep_type
                    || mData.sleep_time_stamp != lastRecvSleepData.sleep_time_stamp){
                Log.i(TAG, "--->parse: sleep_type = " + mData.sleep_type);
                // Only this deduplicated list goes to the sleep cache table. A new object is
                // stored because lastRecvSleepData is updated in place.
                mLocalSleepDataList.add(new SleepData(mData.sleep_type, mData.sleep_time_stamp));  // cache sleep data record
                lastRecvSleepData.sleep_type = mData.sleep_type;                // save last sleep data record for compare
                lastRecvSleepData.sleep_time_stamp = mData.sleep_time_stamp;
            }else{
                Log.i(TAG, "--->parse: sleep_type = last type = " + mData.sleep_type);
            }

            Log.i(TAG, "parseBytesArray: mData: " + mData + ", mGetPedometerSleepDataList.size = " + mGetPedometerSleepDataList.size());
            // Every record, repeated or not, goes to the list that is saved to the main sleep
            // table.
            mGetPedometerSleepDataList.add(mData);

            // Path used when no sleep count was announced. On the record whose high bit is clear,
            // both lists are saved directly on the main thread. The sync then moves to heart-rate
            // command 14 for the device type named here, or ends with CANCEL for any other.
            if(sleepdata_count==0){
                if((bytes[3]&0x80) == 0){
                    // deviceType was read from preferences by the most recent sendOrderToDevice
                    // call.
                    if(deviceType.equals("ZeFit2 Pulse")){
                        orderType = 14;
                        sendOrderToDevice(orderType);
                    }else{
                        mHandler.sendEmptyMessage(CANCEL);
                    }

                    Logger.d(TAG, "<<===>>后台线程启动-->要保存的睡眠数据条数="+ mGetPedometerSleepDataList.size()+"<--");
                    dbService.saveSleepCacheDataList(mLocalSleepDataList);
                    dbService.saveSleepDataList(mGetPedometerSleepDataList);
                    if(cursleep_count == sleepdata_count){
                        Log.d(TAG, "cursleep_count:"+cursleep_count+"  sleepcount:"+sleepdata_count+"  is equal");
                        dbService.saveSleepCacheDataList(mLocalSleepDataList);
                        mLocalSleepDataList.clear();
                        new DBSaveSleepDataTask().execute(mGetPedometerSleepDataList);
                    }else {
                        Log.d(TAG, "cursleep_count:"+cursleep_count+"  sleepcount:"+sleepdata_count+"  Not equal !!");
                        if(deviceType.equals("ZeFit2 Pulse")){
                            orderType = 14;
                            sendOrderToDevice(orderType);
                        }else{
                            mHandler.sendEmptyMessage(CANCEL);
                        }
                    }
                }
            }
        }


        // Sport end reply, whose fourth byte matches command 5. On status 0 it flushes the hourly
        // cache and, if records arrived, starts DBSaveSportsDataTask even when the counts differ.
        // With no pending records, or with status 0x04 or any other value, command 2 follows at
        // once.
        if(bytes.length == 6 && bytes[0]==0x6e && bytes[2]==0x01 && (bytes[3] == 0x06 || bytes[3]==0x04) &&bytes[5]==(byte)0x8f){
            finishValue = 0;
            isSynSportDataFinish = true;
            Log.d(TAG, "获取运动详细数据完成：mGetPedometerSportsDataList.size="+mGetPedometerSportsDataList.size());
            if(bytes[4] == 0x00){
                orderType = 2;
                dbService.saveSportsCacheData(mSportDataCacheList);
                mSportDataCacheList.clear();
                Logger.d(TAG, "parseBytesArray: 后台线程启动: 要保存运动的数据条数=" + mGetPedometerSportsDataList.size());
                if(!isGetSportsDataFinished){
                    // The save task sends order 9 from onPostExecute after storing, whether or not
                    // the counts match.
                    if((Math.abs(sportdata_count-cursport_count))==0){
                        Log.d(TAG, "cursport_count:"+cursport_count+"  sportdata_count："+sportdata_count+" equal");
                        new DBSaveSportsDataTask().execute(mGetPedometerSportsDataList);
                        isGetSportsDataFinished = true;
                    }else{
                        Log.d(TAG, "cursport_count:"+cursport_count+"  sportdata_count："+sportdata_count+" not equal!");
                        new DBSaveSportsDataTask().execute(mGetPedometerSportsDataList);
                    }
                }else {
                    orderType = 2;
                    sendOrderToDevice(orderType);
                }
            }else if(bytes[4] == 0x04){
                Log.d(TAG, "======<<没有运动详细数据，马上获取睡眠详细数据111>>========");
                orderType = 2;
                sendOrderToDevice(orderType);
            }else {
                Log.d(TAG, "======<<没有运动详细数据，马上获取睡眠详细数据222>>========");
                orderType = 2;
                sendOrderToDevice(orderType);
            }
        }
        // 19-byte sport record: bytes 4–7 hold the timestamp, 8–11 the steps and 12–15 the
        // calories. This form carries no duration, so sport_timeTotal is 0.
        if(bytes.length == 19 && bytes[0]==0x6e && bytes[2]==0x05 && bytes[18] == (byte)0x8f){
            finishValue = 0;
            Logger.i(TAG, ">>RS收到运动详细数据28T-->1");
            for (int i = 0; i < bytes.length; i++) {
                Log.i(TAG, ">>>RS-收到运动详细数据bytes[" + i + "]:"
                        + bytes[i]);
            }
            isGetSportsDataFinished = false;			// set false when receive single record

            Log.d(TAG, "<<==>>当前读第"+(count+1)+" 条运动数据");
            // count numbers every record packet for the log, while cursport_count below counts
            // only the records that are kept.
            count++;
            SportsData mSportsData=new SportsData();
            mSportsData.sport_type=1;
            /**运动时间戳*/
            mSportsData.sport_time_stamp=NumberUtils.byteReverseToInt(new byte[] {bytes[4],bytes[5],bytes[6],bytes[7]});
            /**运动步数*/
            mSportsData.sport_steps=NumberUtils.byteReverseToInt(new byte[] {bytes[8],bytes[9],bytes[10],bytes[11]});
            /**运动卡路里*/
            mSportsData.sport_cal=NumberUtils.byteReverseToInt(new byte[] {bytes[12],bytes[13],bytes[14],bytes[15]});
            /**运动时长*/
            mSportsData.sport_timeTotal=0;

            // A record within 1 second of the previous timestamp is dropped but still becomes the
            // new reference. After 1000, records at 1001 and 1002 are both dropped, each moving
            // the reference, and 1004 is kept.
            if((Math.abs(mSportsData.sport_time_stamp - lastTimeStamp)) > 1){
                lastTimeStamp = mSportsData.sport_time_stamp;

                mGetPedometerSportsDataList.add(mSportsData);

                // Only kept records are counted here, so dropped near-duplicates leave this below
                // a sportdata_count that included them.
                cursport_count++;
                Log.d(TAG, "cursport_count=" + cursport_count);
                // Only records whose timestamp is not already in the database feed the hourly
                // cache; every kept record still goes to the list that DBSaveSportsDataTask saves.
                if(isUniqueSportData(mSportsData)){
                    saveSportDataToCache(mSportsData, stepLength / 100.0f);
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Logger.i(TAG, ">>RS运动时间mSportsData.sport_time_stamp:" + mSportsData.sport_time_stamp);

                // The timestamp is rebuilt with the lowest byte first, only for the log line
                // below.
                long value = (long) (bytes[4] & 0xFF | (bytes[5] & 0xFF) << 8 | (bytes[6] & 0xFF) << 16 | (bytes[7]& 0xFF) << 24);
                Log.d(TAG, ">>RS运动时间value:" + value + " | format:" + sdf.format(new Date(1000 * value)));

                Logger.i(TAG, ">>RS收到运动详细数据-->2 time="+sdf.format(new Date(mSportsData.sport_time_stamp*1000L))+" steps="+mSportsData.sport_steps+" energy="+mSportsData.sport_energy+" cal="+mSportsData.sport_cal);
                TotalStepCount += mSportsData.sport_steps;
            }else{
                Log.d("new-test", "two record time less than 2s" + lastTimeStamp + "," + mSportsData.sport_time_stamp);
                lastTimeStamp = mSportsData.sport_time_stamp;
            }

            // Last record (high bit clear): command 2 is sent right away and the hourly cache is
            // flushed. The list is saved only if the kept count equals sportdata_count; otherwise
            // the sync ends with CANCEL. After a save, the task's completion sends command 9.
            if((bytes[3]&0x80)==0){
                orderType = 2;
                sendOrderToDevice(orderType);
                finishValue = 0;
                isSynSportDataFinish = true;
                Log.d(TAG, "==>>运动详细数据情况："+mGetPedometerSportsDataList.size());
                dbService.saveSportsCacheData(mSportDataCacheList);
                mSportDataCacheList.clear();

                Logger.d(TAG, "后台线程启动-->要保存运动的数据条数="+ mGetPedometerSportsDataList.size()+"<--");
                if(!isGetSportsDataFinished){
                    if((cursport_count == sportdata_count)){
                        Log.d(TAG, "cursport:"+cursport_count+"  sportdata_count："+sportdata_count+"  equal.. ");
                        new DBSaveSportsDataTask().execute(mGetPedometerSportsDataList);
                        isGetSportsDataFinished = true;
                    }else{
                        Log.d(TAG, "cursport:"+cursport_count+"  sportdata_count："+sportdata_count+" not  equal !!! ");
                        mHandler.sendEmptyMessage(CANCEL);
                    }
                }
            }
        }


        // 23-byte sport record: the same layout as the 19-byte form, plus a duration in bytes
        // 16–19, and the same near-duplicate and cache handling.
        if(bytes.length == 23 && bytes[0]==0x6e && (bytes[2]==0x05||bytes[2]==0x04) && bytes[22] == (byte)0x8f){
            finishValue = 0;
            isGetSportsDataFinished = false;
            Log.d(TAG, "parseBytesArray: 当前读第" + (count + 1) + " 条运动数据");
            count++;
            SportsData mSportsData=new SportsData();
            mSportsData.sport_type=1;
            /**运动时间戳*/
            mSportsData.sport_time_stamp=NumberUtils.byteReverseToInt(new byte[] {bytes[4],bytes[5],bytes[6],bytes[7]});
            /**运动步数*/
            mSportsData.sport_steps=NumberUtils.byteReverseToInt(new byte[] {bytes[8],bytes[9],bytes[10],bytes[11]});
            /**运动卡路里*/
            mSportsData.sport_cal=NumberUtils.byteReverseToInt( new byte[] {bytes[12],bytes[13],bytes[14],bytes[15]});
            /**运动时长*/
            mSportsData.sport_timeTotal=NumberUtils.byteReverseToInt(new byte[] {bytes[16],bytes[17],bytes[18],bytes[19]});
            if((Math.abs(mSportsData.sport_time_stamp - lastTimeStamp)) > 1){
                lastTimeStamp = mSportsData.sport_time_stamp;
                mGetPedometerSportsDataList.add(mSportsData);
                cursport_count ++;
                Log.d(TAG, "cursport_count :" + cursport_count);
                if(isUniqueSportData(mSportsData)){
                    saveSportDataToCache(mSportsData, stepLength / 100.0f);
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Logger.i(TAG, "parseBytesArray: 运动时间: mSportsData.sport_time_stamp=" + mSportsData.sport_time_stamp);
                long value = (long) (bytes[4] & 0xFF | (bytes[5] & 0xFF) << 8 | (bytes[6] & 0xFF) << 16 | (bytes[7] & 0xFF) << 24);
                Log.d(TAG, "parseBytesArray: 运动时间: value=" + value + " | format=" + sdf.format(new Date(1000 * value)));
                Log.d("TAG", "parseBytesArray: 收到运动详细数据 time=" + sdf.format(new Date(mSportsData.sport_time_stamp*1000L))
                        + ", steps=" + mSportsData.sport_steps + ", energy=" + mSportsData.sport_energy + ", cal=" + mSportsData.sport_cal);
                TotalStepCount += mSportsData.sport_steps;
            }else{
                Log.d(TAG, "parseBytesArray: two record time less than 2s" + lastTimeStamp + "," + mSportsData.sport_time_stamp);
                lastTimeStamp = mSportsData.sport_time_stamp;
            }
            if((bytes[3]&0x80)==0){
            }
        }

        if(bytes.length == 10 && bytes[0]==0x6e && bytes[1]==0x01 && bytes[2] == 0x19 && bytes[9]==(byte)0x8f){
        }
        // Sleep-mode reply: a value of 1 broadcasts CURRENT_SLEEP_MODE_ON and ends with CANCEL;
        // anything else broadcasts the OFF action and requests command 12.
        if(bytes.length == 8 && bytes[0]==0x6e && bytes[1]==0x01 && bytes[2] == 0x1e && bytes[7]==(byte)0x8f ){
            // 检查是否处于睡眠模式设置
            if(bytes[3] == 0x01){
                Log.d(TAG, "device in sleep Mode....");
                mHandler.sendEmptyMessage(SLEEP_MODE_ON);
                mHandler.sendEmptyMessage(CANCEL);
                orderType ++;
            }else{
                Log.d(TAG, "device Not in sleep Mode....");
                mHandler.sendEmptyMessage(SLEEP_MODE_OFF);
                orderType = 12;
                sendOrderToDevice(orderType);
            }
        }
        // Same handling for the 5-byte form of the sleep-mode reply, where the fourth byte is the
        // flag.
        if(bytes.length == 5 && bytes[0] == 0x6e && bytes[1] == 0x01 && bytes[2] == 0x1b && bytes[4] == (byte)0x8f){
            if(bytes[3] == 0x01){
                Log.d(TAG, "device in sleep Mode....");
                mHandler.sendEmptyMessage(SLEEP_MODE_ON);
                mHandler.sendEmptyMessage(CANCEL);
                orderType ++;
            }else{
                Log.d(TAG, "device Not in sleep Mode....");
                mHandler.sendEmptyMessage(SLEEP_MODE_OFF);
                orderType = 12;
                sendOrderToDevice(orderType);
            }
        }
        // Acknowledgement of heart-rate command 14 (fourth byte 0x45): status 0 ends the sync with
        // CANCEL.
        if(bytes.length == 6 && bytes[0] == 0x6e && bytes[1] == 0x01 && bytes[3] == 0x45 ){
            if(bytes[4] == 0x00){
                isGetHeartRateDataFinished = true;
                if(isGetHeartRateDataFinished){
                    isGetHeartRateDataFinished = false;
                    mHandler.sendEmptyMessage(CANCEL);
                }
            }
        }
        // Heart-rate record: byte 3 is the mode (low 7 bits), bytes 4–7 the timestamp, byte 8 the
        // value and bytes 9–10 an index. A mode byte of 0x80–0x83 means more records follow; any
        // other value marks the last.
        if(bytes.length == 12 && bytes[0]==0x6e && bytes[2]==0x30 && bytes[11]==(byte)0x8f){
            finishValue = 0;
            Log.i(TAG, ">>RS收到心率数据-->1");
            for (int i = 0; i < bytes.length; i++) {
                Log.i(TAG, ">>>RS-收到心率详细数据bytes[" + i + "]:"
                        + bytes[i]);
            }
            if((bytes[3] == (byte)0x80) || (bytes[3] == (byte)0x81)|| (bytes[3] == (byte)0x82)|| (bytes[3] == (byte)0x83) ){
                isGetHeartRateDataFinished = false;
            }else{
                isGetHeartRateDataFinished = true;
            }

            Logger.i(TAG, "<<==>>当前读第"+(otherCount+1)+" 条心率数据");
            ++otherCount;
            heartRate_cur = NumberUtils.byteToInt(new byte[] {bytes[8]});
            heartRate_start_time_stamp = NumberUtils.byteReverseToInt(new byte[] {bytes[4],bytes[5],bytes[6],bytes[7]});
            heartRate_end_time_stamp = NumberUtils.byteReverseToInt(new byte[] {bytes[4],bytes[5],bytes[6],bytes[7]});

            HeartRateData heartRateData = new HeartRateData();
            heartRateData.heartRate_mode = NumberUtils.byteToInt(new byte[] {(byte) (bytes[3]&0x7f)});
            heartRateData.heartRate_time_stamp = NumberUtils.byteReverseToInt(new byte[] {bytes[4],bytes[5],bytes[6],bytes[7]});
            heartRateData.heartRate_value = NumberUtils.byteToInt(new byte[] {bytes[8]});
            lastHeartVal = heartRateData.heartRate_value;
            heartRateData.heartRate_index = NumberUtils.byteReverseToInt(new byte[] {bytes[9],bytes[10]});

            // Each record holds one sample, so min, max and average all take its value, and start
            // and end share one timestamp.
            heartRateData.heartRate_min = heartRate_cur;
            heartRateData.heartRate_max = heartRate_cur;
            heartRateData.heartRate_avg = heartRate_cur;
            heartRateData.heartRate_start_time_stamp = heartRate_start_time_stamp;
            heartRateData.heartRate_end_time_stamp = heartRate_end_time_stamp;

            // Uses the same 1-second near-duplicate rule, and the same lastTimeStamp, as the sport
            // records.
            if((Math.abs(heartRateData.heartRate_time_stamp - lastTimeStamp)) > 1){
                lastTimeStamp = heartRateData.heartRate_time_stamp;

                mGetPedometerHeartRateDataList.add(heartRateData);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Log.e(TAG,"heartRateData.toString:::"+heartRateData.toString());
                Logger.i(TAG, ">>RS收到心率详细数据-->2 time="+sdf.format(new Date(heartRateData.heartRate_time_stamp*1000L))+
                        " value="+heartRateData.heartRate_value+" mode="+heartRateData.heartRate_mode+" index="+heartRateData.heartRate_index);
                // On the last record, the value is broadcast as ACTION_HEART_DATA_AVAILABLE, the
                // collected list is saved in the background and the sync ends.
                if(isGetHeartRateDataFinished){
                    isGetHeartRateDataFinished = false;
                    final Intent intent = new Intent(BluetoothLeService.ACTION_HEART_DATA_AVAILABLE);
                    intent.putExtra(BluetoothLeService.EXTRA_DATA, heartRateData.heartRate_value);
                    sendBroadcast(intent);
                    new DBSaveHeartRateDataTask().execute(mGetPedometerHeartRateDataList);
                    mHandler.sendEmptyMessage(CANCEL);
                }
            }else{
                Log.d("new-test", "two record time less than 2s" + lastTimeStamp + "," + heartRateData.heartRate_time_stamp);
                lastTimeStamp = heartRateData.heartRate_time_stamp;
            }

        }

        // A reply with fourth byte 0x44 and status 0 sets order 0. Order 0 has no case in
        // sendOrderToDevice, so the bytes of the previous command are sent again.
        if(bytes.length == 6 && bytes[0] == 0x6e && bytes[1] == 0x01 && bytes[3] == 0x44 && bytes[4] == 0x00 && bytes[5] == (byte)0x8f){
            Log.e(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

            orderType = 0;
            sendOrderToDevice(orderType);
        }
    }

    /**
     * 保存运动数据到缓存
     */
    private void saveSportDataToCache(SportsData mSportsData, float mStepLength){
        // Adds one record to the per-hour totals in mSportDataCacheList, keyed by date and hour;
        // mStepLength is the step length already divided by 100.
        Log.d(TAG,"--->saveSportDataToCache()");

        boolean find = false;
        // Eight hours (28 800 s) are added to the timestamp before it is split into date and hour.
        long utcTime = mSportsData.sport_time_stamp + 3600 * 8;
        long mDate = TimesrUtils.getUnixDate(utcTime);
        int mHour = TimesrUtils.getUnixHours(utcTime);

        Log.d("data-cache","timesstamp,date,hour :"+ mSportsData.sport_time_stamp +","+mDate+","+mHour);
        // Linear search for the bucket with the same date and hour: a match accumulates, otherwise
        // a new bucket is added. For example, two records in one hour with 100 and 50 steps at
        // mStepLength 0.7055 yield 150 steps and a distance of 70.55 + 35.275 = 105.825.
        for(SportDataCache mSportCache : mSportDataCacheList){
            if ((mSportCache.sportDataDate == mDate && mSportCache.sportDataHour == mHour)) {
                find = true;
                mSportCache.sportDataSteps += mSportsData.sport_steps;
                mSportCache.sportDataDis += (mSportsData.sport_steps * mStepLength);
                mSportCache.sportDataCal += mSportsData.sport_cal;
                Log.d("data-cache","update record");
                break;
            }
        }
        if(!find) {
            SportDataCache spCache = new SportDataCache(mDate,mHour, mSportsData.sport_steps, mSportsData.sport_cal,
                    mSportsData.sport_steps * mStepLength);
            mSportDataCacheList.add(spCache);
            Log.d("data-cache","add a record");
        }
    }

    /**
     * Fetches the pedometer GATT service and sends the current orderType. It runs 1200 ms after
     * service discovery, so a reconnect resumes with whatever order was pending.
     */
    private void getGattServiceAndSendData(){
        if(mBluetoothLeService != null){
            mGattPedometerService=mBluetoothLeService.getPedometerGattService();
        }
        Logger.i(TAG, "mGattPedometerService="+mGattPedometerService+" Ch_1="+mGattPedometerCharacteristic_1+" Ch_2="+mGattPedometerCharacteristic_2);

        Log.d(TAG, "getGattServiceAndSendData: sendOrderToDevice: orderType: " + orderType);
        sendOrderToDevice(orderType);
    }

    /**
     * Turns an order number into a 5- or 8-byte command and writes it 200 ms later. The parameter
     * shadows the field, and the chosen bytes go into the shared bytes field.
     */
    private void sendOrderToDevice(int orderType){

        Log.e(TAG,"==>>MyPushMsgService.isPushingMsg: "+MyPushMsgService.isPushingMsg);
        // The command is dropped rather than queued; the orderType field is untouched, so a later
        // timeout broadcast resends it.
        if(MyPushMsgService.isPushingMsg){		//if isPushingMsg is true, will not Synning device sport data
            return;
        }

        // The device type is re-read on every send; the sleep parser also relies on it.
        deviceType=(String)ConfigHelper.getSharePref(SynBlueToothDataService.this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
        // Reset here; a recognised reply sets it back to 0.
        finishValue = -1;
        // With no bound BLE service, nothing is built or sent.
        if(mBluetoothLeService != null){
            // BASIC, TIME and ZeFit2 Pulse use a different command set
            switch (orderType) {
                case 1:
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x0f, 0x01,(byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x08, 0x01,(byte) 0x8f };
                    break;
                case 2:
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x1b, 0x01,(byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x12, 0x01,(byte) 0x8f };
                    break;
                case 3:
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x30, 0x02,(byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x15, 0x02,(byte) 0x8f };
                    break;
                case 4:
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x31, 0x01, (byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x16, 0x01, (byte) 0x8f };
                    break;
                case 5:
                    // Requesting the sport records marks the sport sync unfinished until its end
                    // reply or last record arrives.
                    isSynSportDataFinish = false;
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x06, 0x01, (byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x04, 0x01, (byte) 0x8f };
                    break;
                case 6:
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x04, 0x01, (byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x03, 0x01, (byte) 0x8f };
                    break;
                case 7:
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x14, 0x01, (byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x0d, 0x01, (byte) 0x8f };
                    break;
                case 8:
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x32, 0x04, (byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x17, 0x04, (byte) 0x8f };
                    break;
                case 9:
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x32, 0x01, (byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x17, 0x01, (byte) 0x8f };
                    break;
                case 10:
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x32, 0x02, (byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x17, 0x02, (byte) 0x8f };
                    break;
                case 11:
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x30, 0x01, (byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x15, 0x01, (byte) 0x8f };
                    break;
                case 12:
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x30, 0x02, (byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, (byte) 0x15, 0x02, (byte) 0x8f };
                    break;
                case 13:
                    // The only 8-byte command; its fourth byte is 0x80, written as -128.
                    if(deviceType.equals("BASIC")||deviceType.equals("TIME")||deviceType.equals("ZeFit2 Pulse"))
                        bytes = new byte[] { 0x6e, 0x01, 0x36, -128, 0x00,0x00,0x00, (byte) 0x8f };
                    else
                        bytes = new byte[] { 0x6e, 0x01, 0x20, -128, 0x00,0x00,0x00, (byte) 0x8f };
                    break;
                case 14:
                    // Sent the same way for every device type.
                    bytes = new byte[] { 0x6e, 0x01, (byte) 0x45, 0x01, (byte) 0x8f };
                    break;
                // Unknown orders, including 0, leave bytes as the previous call set them.
                default:
                    break;
            }
            // The runnable reads the bytes field when it runs, so if another order is chosen
            // within 200 ms, the later order's bytes are what gets written.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mBluetoothLeService !=null) {
                        mBluetoothLeService.sendDataToPedometer(bytes);
                    }
                }
            }, 200);

            Log.d(TAG, "sendOrderToDevice: send: " + NumberUtils.bytes2HexString(bytes));

        }
    }

    /**
     * count numbers the sport record packets for the log; otherCount does the same for heart-rate
     * packets.
     */
    private int   count =0;
    private int otherCount = 0;

    /**
     * Last command built by sendOrderToDevice, read later by its delayed runnables.
     */
    byte[] bytes = null;

    /**
     * Main-thread handler for delayed work and for the end-of-sync messages. STOPSPLASH and
     * FINISH_CLOSE only stop the service, while CANCEL also records sync info and starts the
     * upload.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case STOPSPLASH:
                    Log.d(TAG, "<<===>>STOPSPLASH");
                    Logger.i(TAG, "isSaveData="+isSaveData);

                    Intent intent = new Intent();
                    Log.d(TAG, "stopsplash");
                    stopSelf();
                    break;

                // The 60-second deadline from initService ends the run the same way as any other
                // CANCEL.
                case UNFINISH_CLOSE:
                    Log.d(TAG, "<<==UNFINISH_CLOSE-- finishValue:"+finishValue);
                    Log.d(TAG, ">>>>end:"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+"||----"+">orderType:"+orderType);
                    Log.d(TAG, "UNfinish_close");
                    mHandler.sendEmptyMessage(CANCEL);
                    break;
                case FINISH_CLOSE:
                    Log.d(TAG, "<<===>>>>>>>FINISH_CLOSE");
                    Logger.i(TAG, "<<===>>isSaveData="+isSaveData);
                    Log.d(TAG, "<<===>>finish接收到的运动条数："+mGetPedometerSportsDataList.size());
                    Intent intents=new Intent();
                    if (isSynSportDataFinish) {		//同步数据完成
                        intents.putExtra("IS_FINISH_DATA", 1);
                    }else {
                        intents.putExtra("IS_FINISH_DATA", 0);
                    }
                    Log.d(TAG, "finish_close");
                    stopSelf();
                    break;
                // Every CANCEL starts UploadDataService and calls stopSelf. The message can arrive
                // more than once in a run, for instance on each timeout or disconnect after the
                // twentieth.
                case CANCEL:
                    Log.d(TAG,"<<===handleMessage-->CANCEL");
                    Intent intentfinish=new Intent();
                    //同步数据完成
                    if (isSynSportDataFinish) {
                        intentfinish.putExtra("IS_FINISH_DATA",1);
                        String lastDate=new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        ConfigHelper.setSharePref(SynBlueToothDataService.this, "setting",
                                "lastsynced_total_date_key", lastDate);
                        ConfigHelper.setSharePref(SynBlueToothDataService.this, "setting",
                                "top_hint_lastsynced_date_key", lastDate);
                        ConfigHelper.setSharePref(SynBlueToothDataService.this, "setting",
                                "top_hint_lastsynced_time_key", lastTime);
                        ConfigHelper.setSharePref(SynBlueToothDataService.this, "setting",
                                "top_hint_battery_key", battery);
                    }else {
                        if (isfinishTotal > 0) {
                            intentfinish.putExtra("IS_FINISH_DATA",0);
                        }else {
                            intentfinish.putExtra("IS_FINISH_DATA",-1);
                        }
                    }
                    Log.d(TAG, "Cancel...._close");
                    //开启上传数据服务
                    Intent it = new Intent(getApplicationContext(),UploadDataService.class);
                    startService(it);
                    Log.d(TAG, "start Upload db service");
                    stopSelf();
                    break;
                // The sleep-mode state goes out as a plain broadcast with no extras.
                case SLEEP_MODE_ON:
                    sendBroadcast(new Intent(CURRENT_SLEEP_MODE_ON));
                    break;
                case SLEEP_MODE_OFF:
                    sendBroadcast(new Intent(CURRENT_SLEEP_MODE_OFF));
                    break;
                default:
                    break;
            }
        };
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Once bound, the connection to the stored MAC address starts. NeedSynTime is set to
            // false before each connect call in this class.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.NeedSynTime=false;
            Log.d(TAG, "connnect dev :" + mDeviceAddress);
            // Automatically connects to the device upon successful start-up
            // initialization.
            mBluetoothLeService.connect(mDeviceAddress,getApplicationContext(),false);

            Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService="+String.valueOf(mBluetoothLeService));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "<<===>>onServiceDisconnected");
            // Clearing the reference makes sendOrderToDevice and the delayed writes skip sending.
            mBluetoothLeService = null;
        }
    };



    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Reacts to BluetoothLeService broadcasts: timeouts resend the current order, disconnects
        // trigger a reconnect, service discovery starts sending after 1200 ms, and data packets go
        // to parseBytesArray.
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                mConnected = true;
            } else if (BluetoothLeService.ACTION_GATT_TIMEOUT.equals(action)) {
                // Timeouts and disconnects share total. After more than 20, CANCEL is posted, but
                // the resend below still runs.
                total++;
                Log.d(TAG, "mGattUpdateReceiver: 蓝牙超时次数: total=" + total);
                if(total > 20){
                    mHandler.sendEmptyMessage(CANCEL);
                }
                Log.d(TAG, "mGattUpdateReceiver: orderType: " + orderType);
                sendOrderToDevice(orderType);

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
                    .equals(action)) {
                mConnected = false;
                mServiceDiscovered = false;
                total ++;
                Log.d(TAG, "mGattUpdateReceiver: 蓝牙断开次数 total=" + total);
                Log.d(TAG, "mGattUpdateReceiver: isGetSportsDataFinished="
                        + isGetSportsDataFinished + ", SportsDataList="
                        + mGetPedometerSportsDataList);
                Log.d(TAG,"mGattUpdateReceiver: isGetSleepDataFinished="
                        + isGetSleepDataFinished + ", SleepDataList="
                        + mGetPedometerSleepDataList);
                {
                    Log.d(TAG, "<<===>>没有待保存的运动和睡眠数据，进入重连！");
                    Log.d(TAG, "<<====total22:"+total);
                    // Reconnects to the same address; after services are rediscovered, the pending
                    // orderType is sent again.
                    if(total > 20){
                        mHandler.sendEmptyMessage(CANCEL);
                    }
                    if(mBluetoothLeService != null){
                        Log.d(TAG, "<<===>>mDeviceAddress:"+mDeviceAddress);
                        mBluetoothLeService.NeedSynTime=false;
                        boolean result1=mBluetoothLeService.connect(mDeviceAddress,getApplicationContext(),false);
                        Log.d(TAG, "<<===>>result1:"+result1+" orderType="+orderType);
                    }
                }

            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.d(TAG, "service Discovered..");
                // Static flag on BluetoothLeService, raised once services are found.
                BluetoothLeService.SendTimeOut = true;
                mConnected = true;
                mServiceDiscovered = true;
                // Waits 1200 ms before the first write after discovery.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getGattServiceAndSendData();
                    }
                }, 1200);

            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                mConnected = true;
                // Marks the start of reply handling; recognised replies set it back to 0.
                finishValue =-1;
                final byte[] returnbytes = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                Log.d(TAG, "mGattUpdateReceiver: respond：" + NumberUtils.bytes2HexString(returnbytes));

                parseBytesArray(returnbytes);
            }
        }
    };


    /**
     * Saves the received sport records off the main thread. When still connected, it then sends
     * delete order 9; otherwise it reconnects, so the pending order is resent after discovery.
     */
    private class DBSaveSportsDataTask extends AsyncTask<List<SportsData>,Integer,List<SportsData>> {
        @Override
        protected synchronized List<SportsData> doInBackground(List<SportsData>... params) {
            // The shared received list is cleared on the worker thread once it has been saved.
            isSaveData = true;
            isReaded = true;
            // A null or empty list is skipped, but onPostExecute still runs and sends order 9 when
            // connected.
            if (params[0] != null && params[0].size() > 0) {
                Log.d(TAG, "DBSaveSportsDataTask: doInBackground: 保存的运动数据条数="
                        + params[0].size());
                dbService.saveSportsDataList(params[0]);
                mGetPedometerSportsDataList.clear();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d(TAG, "DBSaveSportsDataTask: onProgressUpdate: values[0]=" + values[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<SportsData> result) {
            Log.d(TAG, "onPostExecute: mConnected=" + mConnected);
            // When disconnected, orderType is left as it is, so the reconnect resumes with that
            // order rather than the delete.
            if (!mConnected) {
                if (mBluetoothLeService != null) {
                    Log.d(TAG, "onPostExecute: mDeviceAddress=" + mDeviceAddress);
                    mBluetoothLeService.NeedSynTime=false;
                    Log.d(TAG, "onPostExecute: save data success! ,now del sport data, Bluetooth Disconnected...,reconnect.");
                    boolean result1=mBluetoothLeService.connect(mDeviceAddress,getApplicationContext(),false);
                    Logger.d(TAG, "onPostExecute: result1:=" + result1 + ", orderType=" + orderType);
                }
            } else {
                orderType = 9;
                Log.d(TAG, "onPostExecute: save data success! ,now del sport data");

                sendOrderToDevice(orderType);
            }
            super.onPostExecute(result);
        }
    }


    /**
     * Saves heart-rate records off the main thread. On completion it only reconnects, and only
     * when disconnected; the parser posts CANCEL alongside starting this task.
     */
    private class DBSaveHeartRateDataTask extends AsyncTask<List<HeartRateData>,Integer,List<HeartRateData>>{
        @Override
        protected synchronized List<HeartRateData> doInBackground(List<HeartRateData>... params) {
            Log.d(TAG, "<<===>>进入保存心率数据线程1");
            Log.d(TAG, "<<===>>HeartRate->[doInBackground]");
            isSaveData = true;
            isReaded = true;
            if (params[0] != null && params[0].size() > 0) {
                Logger.w(TAG, "<<===>>保存的心率数据条数="+params[0].size());
                dbService.saveHeartRateDataList(params[0]);
                mGetPedometerHeartRateDataList.clear();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d(TAG, "<<===>>HeartRate->[onProgressUpdate]");
            Logger.i(TAG, ">>>>323"+values[0]);
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "<<===>>HeartRate->[onCancelled]");
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<HeartRateData> result) {
            Log.d(TAG, "<<===>>HeartRate->[onPostExecute]");
            Log.d(TAG, "<<===>>mConnected:"+mConnected);
            if(!mConnected){
                if(mBluetoothLeService!=null){
                    Log.d(TAG, "<<===>>mDeviceAddress:"+mDeviceAddress);
                    mBluetoothLeService.NeedSynTime=false;
                    Log.d(TAG, "save data success! ,now del sport data, Bluetooth Disconnected...,reconnect.");
                    boolean result1 = mBluetoothLeService.connect(mDeviceAddress,getApplicationContext(),false);
                    Logger.d(TAG, "<<===>>result1:"+result1+" orderType="+orderType);
                }
            }
            super.onPostExecute(result);
        }
    }




    /**
     * Saves the sleep records and the sleep cache, then sets order 10. Order 10 is sent at once
     * when connected, or after the reconnect and service discovery otherwise.
     */
    private class DBSaveSleepDataTask extends AsyncTask<List<SleepData>,Integer,List<SleepData>> {
        @Override
        protected synchronized List<SleepData> doInBackground(List<SleepData>... params) {
            Log.d(TAG, "<<===>>Sleep->[doInBackground]");
            isSaveData = true;

            if (params[0] != null && params[0].size() > 0) {
                Logger.w(TAG, "保存的睡眠数据条数="+params[0].size());
                dbService.saveSleepDataList(params[0]);
                // Also flushes the deduplicated sleep cache; in the sleep end-reply path, that
                // list was saved and cleared before this task started.
                dbService.saveSleepCacheDataList(mLocalSleepDataList);
                mLocalSleepDataList.clear();
                mGetPedometerSleepDataList.clear();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d(TAG, "<<===>>Sleep->[onProgressUpdate]");
            Logger.i(TAG, "" + values[0]);
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "<<===>>Sleep->[onCancelled]");
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<SleepData> result) {
            Log.d(TAG, "<<===>>Sleep->[onPostExecute]");
            Log.d(TAG, "<<===>>mConnected:"+mConnected);
            if(!mConnected){
                if(mBluetoothLeService!=null){
                    Log.d(TAG, "<<===>>mDeviceAddress:"+mDeviceAddress);
                    orderType = 10;
                    mBluetoothLeService.NeedSynTime=false;
                    boolean result1=mBluetoothLeService.connect(mDeviceAddress,getApplicationContext(),false);
                    Log.d(TAG, "<<===>>result1:"+result1+" orderType="+orderType);
                }
            }else {
                orderType = 10;
                Log.d(TAG, "save sleep data ok ,now delete sleepdata!");
                sendOrderToDevice(orderType);
            }
            super.onPostExecute(result);
        }
    }
}
