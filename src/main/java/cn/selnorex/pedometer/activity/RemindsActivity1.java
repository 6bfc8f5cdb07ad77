/*
 * Drives a reminders screen whose changes are sent to a bound Bluetooth LE pedometer and then
 * reported to a server over HTTP. A reminder change first clears that reminder on the device. The
 * acknowledgment handled in parseBytesArray then either starts a server request or sends an add
 * order, whose own acknowledgment starts the request. Server requests run on new threads and
 * report back through mHandler, which updates the database row at mCurListIndex and shows the
 * result dialog. The pending operation is carried between these steps in shared fields
 * (mCurHandleType, mCurListIndex, orderType, mRemindNotesData), so starting a second operation
 * before the first ends overwrites them.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtilNew;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.Contact.ConstantURL;
import cn.selnorex.pedometer.UI.SelectWheelPopupWindow;
import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.RemindNotesAdapter;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import com.prilavik.w03.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * 智能提醒
 *
 * Reminders screen with two tabs. The first holds reminders stored in the local database,
 * synchronised to the bound device and then to the server. The second holds four step-goal
 * segments sent to the device. Every device operation takes the same path: connectBluetooth,
 * wait for the services-discovered broadcast, send the order chosen by orderType, then react
 * to the reply in parseBytesArray.
 */
public class RemindsActivity1 extends Activity {
    private final static String TAG = "RemindsActivity1";
    private static final int PROGRESSBAR_HIDE = 6551;
    private static final int SYNREMIN_OK = 6552;
    private static final int SYNREMIN_ERROR = 6553;
    /**
     * Delay before the SYNREMIN_TIMEOUT message fires after each connectBluetooth call; if nothing
     * has been handled by then, the handler closes the connection and reports failure.
     */
    private static final long SCAN_PERIOD = 20000;// 20s
    /**
     * Static, so it is shared by every instance of this activity; it is true between onStart and
     * onStop and decides whether the handler shows its result dialogs.
     */
    private static boolean isActive = false;
    /**
     * Wheel labels, filled in initView so that index i reads (i+1)*1000: index 0 is "1000" and
     * index 99 is "100000".
     */
    private String[] stepLabels;
    private ToggleButton togglebutton_time1, togglebutton_time2, togglebutton_time3, togglebutton_time4;
    private ImageButton btn_steps_commit, btn_add;
    private Button btn_addReminder;
    private TextView btn_notes_edit, btn_notes_edit_ok, textview_steps1, textview_steps2, textview_steps3, textview_steps4,
            textview_target_steps, top_title_time, top_title_battery, tv_notes_remind_num;
    /**
     * Selected wheel index for each of the four step segments, loaded from preferences; -1 is
     * treated as not yet chosen, and every step count in this class is derived from an index as
     * (index+1)*1000.
     */
    private Integer current_textview_steps_item1, current_textview_steps_item2, current_textview_steps_item3,
            current_textview_steps_item4;
    /**
     * Which segment (1 to 4) the shared wheel popup is editing; set when a segment label is
     * clicked and read when scrolling stops.
     */
    private int current_textview_steps = 0;// default 0
    /**
     * Holds the last sum computed by totalTargetSteps and is overwritten on every call.
     */
    private int total_target_steps = 0;// DEFAULT 0

    /**
     * Saved on/off state of the four segments, copied onto the toggle buttons in initView and
     * written back only after the device acknowledges a step-goal frame.
     */
    private Boolean current_togglebutton_time1, current_togglebutton_time2, current_togglebutton_time3, current_togglebutton_time4;

    private FrameLayout framelayout_top_right;
    private RadioGroup radiogroup;
    private LinearLayout linelayout_no_remind_notes, linelayout_remind_notes, linelayout_steps_remind, ll_no_remind_note, ll_add_note;
    private ListView listview_remind_notes;
    private View line_notes_remind_num, rootView;

    private int dbBookmarkCount;
    private SelectWheelPopupWindow wheelWindow;

    private DBService dbService;
    /**
     * The first list collects reminders decoded from 8-byte device frames in parseBytesArray. The
     * second is the database copy shown by the adapter, and readDB replaces it with a new list
     * rather than refilling it.
     */
    private List<RemindNotesData> mDeviceRemindNotesDataList, mRemindNotesDataList;
    private RemindNotesAdapter mRemindNotesAdapter;
    private boolean isDelMode = false;
    /**
     * mOldRemindData is the pre-edit copy returned by the edit screen under OLDDATA.
     * mRemindNotesData is the row the user last acted on, read from the clicked view's tag.
     */
    private RemindNotesData mOldRemindData, mRemindNotesData;
    private HttpUtil mhttpUtil;
    private final int REQUEST_ENABLE_BT_T1 = 881;

    private ProgressDialog mProgressDialog;
    private Intent mIntent;
    /**
     * Gates mGattUpdateReceiver. It is set by SynRemindsToDevice and the step-goal send, and
     * cleared again in onDestroy.
     */
    private boolean Needresponse = false;
    private boolean isNeedGetReminds = true;
    /**
     * Read later by the order builders, the server runnables and the handler, so the row at this
     * index must still be the one the user acted on when those run.
     */
    private int mCurListIndex = 0;  //当前列表的行标
    /**
     * Besides the listed values, parseBytesArray sets -1 after sending the add order and -2 after
     * requesting all reminders, and these values route the next acknowledgment.
     */
    private int mCurHandleType = 0;  // 0-开启Remind 1-编辑Remind  2-删除Remind 3-关闭Remind

    private boolean IsShowingProgress=false; //是否有正在显示的progressDialog
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService=null;
    private boolean mConnected = false;
    /**
     * Set once a result has been handled (server success or error, or a step acknowledgment) and
     * reset by connectBluetooth; the timeout checks it so a late timeout shows no failure.
     */
    private boolean AlreadyReturn;
    /**
     * True from bindLeService until onDestroy; the handler drops every message while it is false,
     * so timeouts and server results that arrive after destruction do nothing.
     */
    private boolean mIsBind = false;
    /** 标识是否有设备连接成功,同步完成 */
    private boolean isConnected = false;

    private final int SYNREMIN_TIMEOUT = 6601;
    /** 标识是否同步成功 */
    private boolean IsSynsuccessed = false;
    /** 是否连接超时 */
    private boolean IsTimeOut = false;
    /**
     * Order sent once services are discovered, dispatched in sendOrderToDevice: 1
     * setStepsTargetOrder, 2 addRemindNoteOrder, 3 modifyRemindNoteOrder, 4 clearARemindNoteOrder,
     * 5 getRemindNoteOrders, 6 clearALLRemindNotesOrder.
     */
    private int orderType=0;  //命令的类型
    /**
     * Set by sendOrderToDevice to ADD_REMIND, MOD_REMIND or DEL_REMIND for orders 2 to 4, and read
     * when a reply with 0x21 at index 3 arrives.
     */
    private int currentRemindAction=0;
    private final int DEL_REMIND=11,MOD_REMIND=22,ADD_REMIND=33;
    
    
    /**
     * Request code for RemindActivity. Its result extra REMIND_EXTRA may carry
     * REMIND_ACTIVITY_ADDNEW, which offers to sync the new reminder to the device.
     */
    private final int REMIND_ACTIVITY_FINISH=6666;
    private final String REMIND_EXTRA="REMIND_EXTRA";
    private final int REMIND_ACTIVITY_NOTHING=6667;
    private final int REMIND_ACTIVITY_ADDNEW= 6668;
    private final int REMIND_ACTIVITY_MODIFIY= 6699;
    
    /**
     * Fixed seed 25, so each new instance draws the same sequence of codes. The timeout check
     * compares codes only within its own instance's handler, so this repeat never mixes
     * connections.
     */
    private Random rand=new Random(25);
    private int RandCode=0;       //注意生成伪随机函数与randomseed
    //---------------RemindActivity发送的消息----------------------//
    private final int REMIND_MSG_ADD=6700,REMIND_MSG_DEL=6701,REMIND_MSG_MODIFY=6702;
    
    private int retValue=0;
    /**
     * Reread from preferences by each order builder. Three values select the short frame layouts
     * sent with sendDataToPedometer; any other value selects the 29-byte layouts sent with
     * sendPackets.
     */
    private String deviceType;  //获取设备的类型 根据不同的硬件平台去操作
    /**
     * Armed by connectBluetooth and consumed by the first services-discovered broadcast, so one
     * connection sends exactly one order even if discovery is reported again.
     */
    private boolean isNeedConnect=false; 
    private boolean isNeedClearAll=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminds_view);
        initView();
        mhttpUtil=new HttpUtil(this);
        // Binding comes after initView because bindLeService also registers the GATT receiver,
        // whose handling touches the views set up there.
        bindLeService();
    }
    
//---------------------------------------------功能函数模块------------------------------------//
    private void ShowProgressDiag()
    {
        // Reuses one dialog: the first call creates it with the sync text, and later calls show it
        // again. The steps commit button stores its own dialog in mProgressDialog before
        // connecting, so that dialog is the one shown here.
        if(IsShowingProgress==false)
        {
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(this, null, getString(R.string.syndata), true, true);

            } else {
                mProgressDialog.show();
            }
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
    }
    
    private void CloseProgressDiag()
    {
        // Dismisses the dialog but keeps the reference, so ShowProgressDiag can show the same
        // dialog again.
        if(mProgressDialog!=null)
        {
            mProgressDialog.dismiss();
        }
    }
    public String padStr(String val,String pad,int len)
    {
        // Prepends pad until the string is at least len long. With a one-character pad the result
        // has exactly len characters, e.g. padStr("11","0",8) gives "00000011". A value already
        // len or longer comes back unchanged.
        String str=val;
        while(str.length()<len)
        {
            str=pad+str;
        }
        
        return str;
    }
    
    /**
     * 初始化控件
     */
    private void initView() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.reminds_title);
        top_title_time = (TextView) findViewById(R.id.top_title_time);
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);

        togglebutton_time1 = (ToggleButton) findViewById(R.id.togglebutton_time1);
        togglebutton_time2 = (ToggleButton) findViewById(R.id.togglebutton_time2);
        togglebutton_time3 = (ToggleButton) findViewById(R.id.togglebutton_time3);
        togglebutton_time4 = (ToggleButton) findViewById(R.id.togglebutton_time4);
        togglebutton_time1.setOnCheckedChangeListener(listenerValuechanged);
        togglebutton_time2.setOnCheckedChangeListener(listenerValuechanged);
        togglebutton_time3.setOnCheckedChangeListener(listenerValuechanged);
        togglebutton_time4.setOnCheckedChangeListener(listenerValuechanged);

        textview_steps1 = (TextView) findViewById(R.id.textview_steps1);
        textview_steps2 = (TextView) findViewById(R.id.textview_steps2);
        textview_steps3 = (TextView) findViewById(R.id.textview_steps3);
        textview_steps4 = (TextView) findViewById(R.id.textview_steps4);
        textview_target_steps = (TextView) findViewById(R.id.textview_target_steps);

        stepLabels = new String[100];
        for (int i = 0; i < stepLabels.length; i++) {
            stepLabels[i] = String.valueOf((i + 1) * 1000);
        }
        // A stored -1 in a steps slot leaves that label with its layout text until the user first
        // opens the wheel for it.
        current_textview_steps_item1 = (Integer) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "steps_item1", ConfigHelper.DATA_INT);
        current_textview_steps_item2 = (Integer) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "steps_item2", ConfigHelper.DATA_INT);
        current_textview_steps_item3 = (Integer) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "steps_item3", ConfigHelper.DATA_INT);
        current_textview_steps_item4 = (Integer) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "steps_item4", ConfigHelper.DATA_INT);
        if (current_textview_steps_item1 != -1) {
            textview_steps1.setText(stepLabels[current_textview_steps_item1]);
        }
        if (current_textview_steps_item2 != -1) {
            textview_steps2.setText(stepLabels[current_textview_steps_item2]);
        }
        if (current_textview_steps_item3 != -1) {
            textview_steps3.setText(stepLabels[current_textview_steps_item3]);
        }
        if (current_textview_steps_item4 != -1) {
            textview_steps4.setText(stepLabels[current_textview_steps_item4]);
        }
        current_togglebutton_time1 = (Boolean) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "current_togglebutton_time1", ConfigHelper.DATA_BOOLEAN);
        current_togglebutton_time2 = (Boolean) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "current_togglebutton_time2", ConfigHelper.DATA_BOOLEAN);
        current_togglebutton_time3 = (Boolean) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "current_togglebutton_time3", ConfigHelper.DATA_BOOLEAN);
        current_togglebutton_time4 = (Boolean) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "current_togglebutton_time4", ConfigHelper.DATA_BOOLEAN);
        // Checking a toggle fires listenerValuechanged, which recomputes the total; the explicit
        // total update below still runs when no toggle was saved as on.
        if (current_togglebutton_time1)
            togglebutton_time1.setChecked(true);
        if (current_togglebutton_time2)
            togglebutton_time2.setChecked(true);
        if (current_togglebutton_time3)
            togglebutton_time3.setChecked(true);
        if (current_togglebutton_time4)
            togglebutton_time4.setChecked(true);
        textview_target_steps.setText(String.valueOf(totalTargetSteps()));

        textview_steps1.setOnClickListener(clickListener);
        textview_steps2.setOnClickListener(clickListener);
        textview_steps3.setOnClickListener(clickListener);
        textview_steps4.setOnClickListener(clickListener);
        framelayout_top_right = (FrameLayout) findViewById(R.id.framelayout_top_right);
        btn_notes_edit = (TextView) findViewById(R.id.btn_notes_edit);
        btn_notes_edit_ok = (TextView) findViewById(R.id.btn_notes_edit_ok);
        btn_steps_commit = (ImageButton) findViewById(R.id.btn_steps_commit);
        btn_add = (ImageButton) findViewById(R.id.btn_add);
        btn_addReminder = (Button) findViewById(R.id.btn_addReminder);
        btn_addReminder.setOnClickListener(clickListener);
        btn_notes_edit.setOnClickListener(clickListener);
        btn_notes_edit_ok.setOnClickListener(clickListener);
        btn_steps_commit.setOnClickListener(clickListener);

        radiogroup = (RadioGroup) findViewById(R.id.radiogroup);
        linelayout_remind_notes = (LinearLayout) findViewById(R.id.linelayout_remind_notes);
        linelayout_no_remind_notes = (LinearLayout) findViewById(R.id.linelayout_no_remind_notes);
        ll_no_remind_note = (LinearLayout) findViewById(R.id.ll_no_remind_note);
        listview_remind_notes = (ListView) findViewById(R.id.listview_remind_notes);
        mDeviceRemindNotesDataList = new ArrayList<RemindNotesData>();
        mRemindNotesDataList = new ArrayList<RemindNotesData>();
        // Both handlers passed to the adapter read the row's RemindNotesData back from the clicked
        // view's tag.
        mRemindNotesAdapter = new RemindNotesAdapter(this, mRemindNotesDataList, delItemClicked, itemToggleButtonClicked, false);
        listview_remind_notes.setAdapter(mRemindNotesAdapter);
        tv_notes_remind_num = (TextView) findViewById(R.id.tv_notes_remind_num);
        line_notes_remind_num = findViewById(R.id.line_notes_remind_num);
        linelayout_steps_remind = (LinearLayout) findViewById(R.id.linelayout_steps_remind);
        // --------------------------------------------------------------------------------
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching tabs only swaps visibility: the edit frame and add button belong to
                // the reminders tab, and the commit button belongs to the steps tab.
                switch (checkedId) {
                    case R.id.radiobutton_remind_notes:
                        framelayout_top_right.setVisibility(View.VISIBLE);
                        btn_add.setVisibility(View.VISIBLE);
                        btn_steps_commit.setVisibility(View.GONE);
                        linelayout_remind_notes.setVisibility(View.VISIBLE);
                        linelayout_steps_remind.setVisibility(View.GONE);
                        break;
                    case R.id.radiobutton_steps_remind:
                        framelayout_top_right.setVisibility(View.GONE);
                        btn_add.setVisibility(View.GONE);
                        btn_steps_commit.setVisibility(View.VISIBLE);
                        linelayout_remind_notes.setVisibility(View.GONE);
                        linelayout_steps_remind.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        dbService = new DBService(this);
    }

    /**
     * 点击返回应用程序
     * 
     * @param view
     */
    public void btn_return_clicked(View view) {
        // In edit mode, shown by the confirm text, back leaves edit mode and detaches the row
        // click listener instead of closing the screen.
        if (btn_notes_edit_ok.isShown()) {
            btn_notes_edit.setVisibility(View.VISIBLE);
            btn_notes_edit_ok.setVisibility(View.GONE);
            mRemindNotesAdapter.setRemindNotesAdapterDelButton(false);
            mRemindNotesAdapter.notifyDataSetChanged();
            listview_remind_notes.setOnItemClickListener(null);
        } else {
            finish();
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }

    void SynRemindsToDevice()
    {
        // Every handle type starts with order 4, which clears the reminder on the device. The
        // acknowledgment in parseBytesArray then picks the next step from mCurHandleType.
        // Needresponse must be set before connecting, or the GATT receiver ignores the replies.
        Needresponse=true;
        Log.d(TAG, "SynRemindsToDevice: mCurHandleType="+mCurHandleType);
        if(mCurHandleType==0)
        {
            orderType=4;
        }
        else if(mCurHandleType==1)
        {
            orderType=4;
        }
        else if(mCurHandleType==2)
        {
            orderType=4;
        }
        else if(mCurHandleType==3)
        {
            orderType=4;
        }
        retValue=0;
        connectBluetooth();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Bluetooth-enable request returns here. On OK, the pending operation resumes from the
        // mCurHandleType and mCurListIndex stored before the request was fired.
        if (requestCode == REQUEST_ENABLE_BT_T1 && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
        } else {
            if (requestCode == REQUEST_ENABLE_BT_T1 && resultCode == Activity.RESULT_OK) {
                SynRemindsToDevice();
            }
            // 跳转过来保存完成之后带有的数据
            try {
                // When the child returns no intent, data is null and the exception leaves the
                // previous mOldRemindData in place.
                mOldRemindData = (RemindNotesData) data.getSerializableExtra("OLDDATA");
                Log.d(TAG, "onActivityResult: mData1="+mOldRemindData);
                
            } catch (Exception e) {
            }
            
            // onActivityResult is delivered before onResume, so mRemindNotesDataList here is still
            // the list loaded before the edit screen opened; onResume reloads it afterwards.
            if (requestCode == REMIND_ACTIVITY_FINISH) {
                int remindResult;
                try {
                    remindResult = data.getIntExtra(REMIND_EXTRA, 0);
                } catch (Exception e) {
                    return;
                }
                        
                if (mOldRemindData!=null&&mOldRemindData.remind_set_ok==1) {   //如果修改了状态 那么久将当前的状态修改为已经启用的状态
                    // A remind_id that is not in the list leaves index at 0, so the sync then
                    // targets the first row. Handle type 1 makes clearARemindNoteOrder clear
                    // mOldRemindData, and the later add order sends the row at this index.
                    int index=0;
                    for(int j=0;j<mRemindNotesDataList.size();j++)
                    {
                        if(mOldRemindData.remind_id==mRemindNotesDataList.get(j).remind_id)
                        {
                            index=j;
                            break;
                        }
                    }
                    Log.d(TAG, "-----------------------------------onActivityResult: "+mOldRemindData.remind_set_ok+", index="+index);
                    mCurHandleType=1;
                    mCurListIndex=index;
                    // The sync is posted rather than called directly, so it runs only after this
                    // callback has returned.
                    mHandler.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            SynRemindsToDevice();
                        }                        
                    }, 200); // 延迟发送指令
                    
                }

                // A new reminder is synced as handle type 0 on row 0. If Bluetooth is off, the
                // same values are stored first so the enable result can resume with them.
                if (remindResult == REMIND_ACTIVITY_ADDNEW) {  //返回添加提醒
                    DialogUtilNew.displayQuestion(RemindsActivity1.this, getString(R.string.synPedometer), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            
                                // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled,
                                // fire an intent to display a dialog asking the user to grant permission to enable it.
                                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                                if (mBluetoothAdapter == null) {
                                    Toast.makeText(RemindsActivity1.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                                } else {
                                    if (mBluetoothAdapter.isEnabled() == false) {
                                        mCurHandleType=0;  //添加闹钟提醒
                                        mCurListIndex=0;
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_T1);
                                    } else {
                                        mCurHandleType=0;
                                        mCurListIndex=0;
                                        SynRemindsToDevice();
                                    }
                                }
                            
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Logger.w(TAG, "onDestroy()-->");
        // Needresponse is cleared first so that queued broadcasts are ignored. Clearing mIsBind
        // also makes mHandler discard pending timeouts and server results. Unbinding and
        // unregistering happen only when bindLeService did both.
        Needresponse = false;
        if (mIsBind) {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
        super.onDestroy();
    }

    /**
     * 点击显示时间选项和显示总步数方法事件源
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // 选择器
            if (wheelWindow == null) {
                wheelWindow = new SelectWheelPopupWindow(RemindsActivity1.this, stepLabels, 8, 0, "", scrollListener, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            switch (v.getId()) {
                case R.id.btn_notes_edit:
                    // Edit mode is offered only when a pedometer is bound. It attaches
                    // itemClickListener so that tapping a row opens it in RemindActivity.
                    PublicData.BindingPedometer=PublicData.isBindingPedometer(RemindsActivity1.this);
                    if (PublicData.BindingPedometer) {
                        btn_notes_edit.setVisibility(View.GONE);
                        btn_notes_edit_ok.setVisibility(View.VISIBLE);
                        tv_notes_remind_num.setVisibility(View.GONE);
                        line_notes_remind_num.setVisibility(View.GONE);
                        mRemindNotesAdapter.setRemindNotesAdapterDelButton(true);
                        mRemindNotesAdapter.notifyDataSetChanged();
                        listview_remind_notes.setOnItemClickListener(itemClickListener);
                    }
                    break;
                case R.id.btn_notes_edit_ok:
                    btn_notes_edit.setVisibility(View.VISIBLE);
                    btn_notes_edit_ok.setVisibility(View.GONE);
                    tv_notes_remind_num.setVisibility(View.VISIBLE);
                    btn_addReminder.setVisibility(View.VISIBLE);
                    line_notes_remind_num.setVisibility(View.VISIBLE);
                    mRemindNotesAdapter.setRemindNotesAdapterDelButton(false);
                    mRemindNotesAdapter.notifyDataSetChanged();
                    listview_remind_notes.setOnItemClickListener(null);
                    break;
                case R.id.textview_steps1:
                    current_textview_steps = 1;
                    // An unset segment (-1) first gets index 0, that is 1000 steps, so the wheel
                    // has a valid position to open at and the total is refreshed with it.
                    if (current_textview_steps_item1 == -1) {
                        current_textview_steps_item1 = 0;
                        textview_steps1.setText(stepLabels[current_textview_steps_item1]);
                        textview_target_steps.setText(String.valueOf(totalTargetSteps()));
                    }
                    wheelWindow.setWheelCurrentItem(current_textview_steps_item1);
                    wheelWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case R.id.textview_steps2:
                    current_textview_steps = 2;
                    if (current_textview_steps_item2 == -1) {
                        current_textview_steps_item2 = 0;
                        textview_steps2.setText(stepLabels[current_textview_steps_item2]);
                        textview_target_steps.setText(String.valueOf(totalTargetSteps()));
                    }
                    wheelWindow.setWheelCurrentItem(current_textview_steps_item2);
                    wheelWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case R.id.textview_steps3:
                    current_textview_steps = 3;
                    if (current_textview_steps_item3 == -1) {
                        current_textview_steps_item3 = 0;
                        textview_steps3.setText(stepLabels[current_textview_steps_item3]);
                        textview_target_steps.setText(String.valueOf(totalTargetSteps()));
                    }
                    wheelWindow.setWheelCurrentItem(current_textview_steps_item3);
                    wheelWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case R.id.textview_steps4:
                    current_textview_steps = 4;
                    if (current_textview_steps_item4 == -1) {
                        current_textview_steps_item4 = 0;
                        textview_steps4.setText(stepLabels[current_textview_steps_item4]);
                        textview_target_steps.setText(String.valueOf(totalTargetSteps()));
                    }
                    wheelWindow.setWheelCurrentItem(current_textview_steps_item4);
                    wheelWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case R.id.btn_steps_commit:
                    // isConnected is cleared here and set again by parseBytesArray on the first
                    // reply frame of the new connection.
                    isConnected = false;

                    PublicData.BindingPedometer = PublicData.isBindingPedometer(RemindsActivity1.this);
                    if (PublicData.BindingPedometer) {

                        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        // With Bluetooth off the user is only told to turn it on; unlike the
                        // reminder paths, no enable request is fired here.
                        if (!mBluetoothAdapter.isEnabled()) {
                            Toast.makeText(RemindsActivity1.this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
                        } else {
                             // The new dialog is stored in mProgressDialog, so ShowProgressDiag in
                             // connectBluetooth shows this one, and PROGRESSBAR_HIDE dismisses it
                             // when the step acknowledgment arrives.
                             mProgressDialog = ProgressDialog.show(RemindsActivity1.this, null, getString(R.string.loading_setting), true, true);
                             mDeviceAddress = (String) ConfigHelper.getSharePref(RemindsActivity1.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                             orderType=1;
                             Needresponse=true;
                             connectBluetooth();
                        }
                    }
                    break;
                case R.id.btn_addReminder:
                    PublicData.BindingPedometer = PublicData.isBindingPedometer(RemindsActivity1.this);
                    if (PublicData.BindingPedometer) {
                        // Opens RemindActivity with no data for a new reminder; its result is
                        // handled under REMIND_ACTIVITY_FINISH in onActivityResult.
                        mIntent = new Intent(RemindsActivity1.this, RemindActivity.class);
                        startActivityForResult(mIntent, REMIND_ACTIVITY_FINISH);
                    }
                    break;
            }
        }
    };

    private void connectBluetooth()
    {
        // Does nothing until the service is bound. Each call resets the result flags and
        // reconnects to the saved address. It also posts a timeout tagged with a fresh RandCode,
        // so only the newest connection's timeout is acted on. For example, if a first call posts
        // code 1234 and a second call replaces RandCode with 5678, the first timeout still arrives
        // with 1234 and is skipped.
        if(mBluetoothLeService!=null)
        {
            IsSynsuccessed=false;
            AlreadyReturn=false;
            isNeedConnect=true;
            mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
            BluetoothLeService.NeedSynTime = false;
            boolean result = mBluetoothLeService.connect(mDeviceAddress, this, true);
            Log.d(TAG, "mBluetoothLeService" + ".connect(mDeviceAddress)--》clicked--》" + result);
            RandCode = rand.nextInt(10000);
            ShowProgressDiag();
            Message msg = Message.obtain();
            msg.arg2 = RandCode;
            msg.what = SYNREMIN_TIMEOUT;
            IsTimeOut = false;
            mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
            
        }
    }

    /**
     * 点击删除 按键
     */
    private View.OnClickListener delItemClicked = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imagebutton_del:
                    mRemindNotesData = (RemindNotesData) v.getTag();
                    mCurListIndex=mRemindNotesDataList.indexOf(mRemindNotesData); //记住当前的行标
                    // ListView keeps child views only for the visible rows, so the row view is
                    // found at its list index minus the first visible position: row 7 with row 5
                    // at the top is child 2.
                    View mCurListItem=listview_remind_notes.getChildAt(mCurListIndex-listview_remind_notes.getFirstVisiblePosition());
                    v.getRootView();
                    Button btn_del=(Button)  mCurListItem.findViewById(R.id.btn_del);
                    ImageView arrow=(ImageView) mCurListItem.findViewById(R.id.imageview_next);
                    // The image button toggles the row's inline delete button. If that button is
                    // showing, it is hidden and the arrow restored. Otherwise it is shown, and its
                    // click asks for confirmation before HandleDelBT.
                    if(btn_del.isShown())
                    {
                        ((ImageButton)v).setImageResource(R.drawable.btn_del_on);
                        btn_del.setVisibility(View.GONE);
                        arrow.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        isDelMode=true;
                        ((ImageButton)v).setImageResource(R.drawable.btn_del_on_pressed);
                        btn_del.setVisibility(View.VISIBLE);
                        arrow.setVisibility(View.GONE);
                        btn_del.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                DialogUtilNew.displayQuestion(RemindsActivity1.this, getString(R.string.synPedometer),new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v1) {
                                        // v is the outer image button, whose tag holds the row
                                        // data that HandleDelBT reads.
                                        HandleDelBT(v);
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        
                                    }
                                });
                            }

                        });
                    }                
                    break;
                
                // This row button goes straight to the confirmation and HandleDelBT, without the
                // inline delete step.
                case R.id.ib_del_remind_item:
                    DialogUtilNew.displayQuestion(RemindsActivity1.this, getString(R.string.synPedometer),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v1) {
                                    HandleDelBT(v);
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });

                    break;
                default:
            }
        }
    };

    private void HandleDelBT(View v)
    {
        mRemindNotesData = (RemindNotesData) v.getTag();
        isConnected = false;
        PublicData.BindingPedometer = PublicData.isBindingPedometer(RemindsActivity1.this);
        if (PublicData.BindingPedometer) {
            mCurListIndex=mRemindNotesDataList.indexOf(mRemindNotesData); //记住当前的行标
            // Handle type 2 makes the clear acknowledgment start DelRemindRunnable, and its server
            // success then removes the row from the database and from the list.
            mCurHandleType=2;
            PublicData.BindingPedometer = PublicData.isBindingPedometer(RemindsActivity1.this);
            if (PublicData.BindingPedometer) {

                // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled,
                // fire an intent to display a dialog asking the user to grant permission to enable it.
                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                // With Bluetooth off, the stored type and index wait for onActivityResult, which
                // calls SynRemindsToDevice once the user turns Bluetooth on.
                if (!mBluetoothAdapter.isEnabled()) {

                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_T1);
                } else {
                    SynRemindsToDevice();
                }
            }
        }
    }
    
    View.OnClickListener itemToggleButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The toggle has already changed state when this runs, so HandleToggleBT reads the new
            // state and the cancel path flips it back.
            DialogUtilNew.displayQuestion(RemindsActivity1.this, getString(R.string.synPedometer), new View.OnClickListener() {

                @Override
                public void onClick(View v1) {
                    HandleToggleBT(v);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    // 取消时恢复开关状态
                    ToggleButton tb = (ToggleButton) v;
                    tb.setChecked(!tb.isChecked());
                }
            });
        }
    };
    
    private void HandleToggleBT(View v)
    {
        Log.d(TAG, "Toggle..........................click...........................");
        mRemindNotesData = (RemindNotesData) v.getTag();
        ToggleButton tb = (ToggleButton) v;
        isConnected = false;
        mCurListIndex=mRemindNotesDataList.indexOf(mRemindNotesData); //记住当前的行标
        // Checked maps to type 0, which leads to the add order and EnableRemindRunnable (server
        // status 1). Unchecked maps to type 3, which leads to DisableRemindRunnable (status 0).
        if(tb.isChecked())
        {
            mCurHandleType=0;
        }
        else
        {
            mCurHandleType=3;
        }
        PublicData.BindingPedometer = PublicData.isBindingPedometer(RemindsActivity1.this);
        if (PublicData.BindingPedometer) {

            // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            } else {
                if (mBluetoothAdapter.isEnabled() == false) {
                     Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                     startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_T1);
                } else {
                    SynRemindsToDevice();
                }
            }
        }
    }

    /**
     * 计算总步数
     * 
     * @return
     */
    private int totalTargetSteps() {
        // Only checked segments count, each as (index+1)*1000, and an unset index of -1 adds 0.
        // Example: segments 1 and 3 checked with indices 4 and 1 give 5000 + 2000 = 7000.
        total_target_steps = 0;
        if (togglebutton_time1.isChecked()) {
            total_target_steps = total_target_steps + (current_textview_steps_item1 + 1) * 1000;
        }
        if (togglebutton_time2.isChecked()) {
            total_target_steps = total_target_steps + (current_textview_steps_item2 + 1) * 1000;
        }
        if (togglebutton_time3.isChecked()) {
            total_target_steps = total_target_steps + (current_textview_steps_item3 + 1) * 1000;
        }
        if (togglebutton_time4.isChecked()) {
            total_target_steps = total_target_steps + (current_textview_steps_item4 + 1) * 1000;
        }
        return total_target_steps;
    }

    /**
     * 监听提醒时间选项和显示总步数方法滚动事件
     */
    OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) { // 开始滚动

        }

        @Override
        public void onScrollingFinished(WheelView wheel) { // 结束滚动
            // Only the finished scroll is applied, to the segment remembered from the last label
            // click; the total is refreshed in every case.
            switch (current_textview_steps) {
                case 1:
                    current_textview_steps_item1 = wheel.getCurrentItem();
                    textview_steps1.setText(stepLabels[current_textview_steps_item1]);
                    break;
                case 2:
                    current_textview_steps_item2 = wheel.getCurrentItem();
                    textview_steps2.setText(stepLabels[current_textview_steps_item2]);
                    break;
                case 3:
                    current_textview_steps_item3 = wheel.getCurrentItem();
                    textview_steps3.setText(stepLabels[current_textview_steps_item3]);
                    break;
                case 4:
                    current_textview_steps_item4 = wheel.getCurrentItem();
                    textview_steps4.setText(stepLabels[current_textview_steps_item4]);
                    break;
            }
            textview_target_steps.setText(String.valueOf(totalTargetSteps()));
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes the row's data to RemindActivity for editing. The edit screen's reply,
            // including the pre-edit copy under OLDDATA, arrives in onActivityResult.
            if (id > -1) {
                RemindNotesData mData = (RemindNotesData) mRemindNotesAdapter.getItem(position);
                Logger.i(TAG, "onItemClick: id=" + id + " position=" + position);
                Intent intent = new Intent(RemindsActivity1.this, RemindActivity.class);
                intent.putExtra("remindNotesData", mData);
                startActivityForResult(intent, REMIND_ACTIVITY_FINISH);
            }
        }
    };

    /**
     * 点击打开和关闭提醒事件源
     */

    CompoundButton.OnCheckedChangeListener listenerValuechanged = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the on-screen total changes here; toggle states reach preferences only after
            // the device acknowledges a step frame.
            textview_target_steps.setText(String.valueOf(totalTargetSteps()));
        }
    };

    // 接收电量变化信息;
    public BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The percentage uses integer division, e.g. level 37 on scale 50 gives 74. The clock
            // label is refreshed on the same broadcast.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int percent = level * 100 / scale;
                // 更新电池
                Log.d(TAG, "===电量：" + String.valueOf(percent) + "%");
                top_title_battery.setText(String.valueOf(percent) + "%");
                // 附带更新时间
                SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
                String date = sDateFormat.format(new Date());
                top_title_time.setText(date);
            }

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // isActive gates the handler's result dialogs, so none is shown while the screen is
        // stopped.
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onResume() {
        Logger.w(TAG, "onResume()-->");
        // 选择输入模式
        btn_notes_edit.setVisibility(View.VISIBLE);
        btn_notes_edit_ok.setVisibility(View.GONE);
        mRemindNotesAdapter.setRemindNotesAdapterDelButton(false);
        mRemindNotesAdapter.notifyDataSetChanged();
        listview_remind_notes.setOnItemClickListener(null);
        readDB();
        mDeviceAddress = (String) ConfigHelper.getSharePref(RemindsActivity1.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
        super.onResume();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // at once; onPause unregisters it to keep the pair balanced.
        registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
    
    @Override
    public void onPause() {
        Logger.w(TAG, "onPause()-->");
        super.onPause();
        unregisterReceiver(mBatteryInfoReceiver);
    }

    /**
     * 读DB填充数据
     */
    private void readDB() {
        // The row count decides between the list and the empty layout. In the list case the
        // adapter gets a new list object, so an index taken from the previous list is used against
        // the new one.
        dbBookmarkCount = dbService.getRemindNotesCount();
        Logger.i(TAG, "dbBookmarkCount=" + dbBookmarkCount);

        if (dbBookmarkCount > 0) {
            linelayout_no_remind_notes.setVisibility(View.GONE);
            ll_no_remind_note.setVisibility(View.GONE);
            listview_remind_notes.setVisibility(View.VISIBLE);
            findViewById(R.id.line_remind).setVisibility(View.VISIBLE);
            btn_notes_edit.setVisibility(View.VISIBLE);
            btn_notes_edit_ok.setVisibility(View.GONE);
            tv_notes_remind_num.setVisibility(View.VISIBLE);
            line_notes_remind_num.setVisibility(View.VISIBLE);
            mRemindNotesDataList = dbService.getRemindNotesList();
            mRemindNotesAdapter.setRemindNotesDataList(mRemindNotesDataList);
            mRemindNotesAdapter.notifyDataSetChanged();
        } else {
            linelayout_no_remind_notes.setVisibility(View.GONE);
            ll_no_remind_note.setVisibility(View.VISIBLE);
            listview_remind_notes.setVisibility(View.GONE);
            findViewById(R.id.line_remind).setVisibility(View.GONE);
            btn_notes_edit.setVisibility(View.GONE);
            tv_notes_remind_num.setVisibility(View.GONE);
            line_notes_remind_num.setVisibility(View.GONE);
        }
    }

    //---------------------------------与蓝牙相关的函数内容------------------------------------//
    // 用于管理Service对象的生命周期
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Until this runs the reference is null, and connectBluetooth and sendOrderToDevice
            // skip their work.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + String.valueOf(mBluetoothLeService));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;

        }
    };
    private void bindLeService()
    {
        // mIsBind guards against binding or registering twice; onDestroy undoes both only when it
        // is set.
        if (!mIsBind) {
            mIsBind = true;
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
            // 连接设备
            connectBluetooth();
        }
    }
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are acted on only while Needresponse is set and
            // SynBlueToothDataService.isInAutoSynMode is false.
            if (Needresponse&&(!SynBlueToothDataService.isInAutoSynMode)) {
                final String action = intent.getAction();
                Logger.i(TAG, "BroadcastReceiver.action=" + action);
                
                if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                    mConnected = true;
                } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                    mConnected = false;
                } else if ("cn.l28h.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Only the first discovery after connectBluetooth sends the order chosen in
                    // orderType.
                    if(isNeedConnect)
                    {
                        isNeedConnect=false;
                        getGattServiceAndSendData();
                    }
                    
                } else if ("cn.l28h.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                    // 数据显示
                    byte[] respond = intent.getByteArrayExtra("cn.l28h.selnorex.pedometer.service.EXTRA_DATA");
                    Logger.d(TAG, "mGattUpdateReceiver: respond=" + NumberUtils.bytes2HexString(respond));
                    parseBytesArray(respond);
                }
            }
        }
    };
    
    /**
     * Each frame is tested against every pattern below in turn, by length, first byte 110 (0x6e,
     * the first byte of every order built here) and final byte -113; one frame can run more than
     * one block. isConnected is set before any test, so any reply counts as a connection.
     */
    private void parseBytesArray(byte[] byteArray){
        isConnected = true;
        if (byteArray.length == 8 && byteArray[0] == 110 && byteArray[2] == 0x0C && byteArray[7] == -113) {

            // The high bit of the type byte is masked off. Hour, minute and the week byte follow,
            // and the new row is created with remind_set_ok 1.
            int remind_type = NumberUtils.byteToInt(new byte[]{(byte) (byteArray[3] & 0x7f)});
            int remind_hour = NumberUtils.byteToInt(new byte[]{byteArray[4]});
            int remind_min = NumberUtils.byteToInt(new byte[]{byteArray[5]});
            String remind_week  = NumberUtils.bytes2BinaryStr(new byte[]{byteArray[6]});
              RemindNotesData remindNotesData = new RemindNotesData(remind_type, "", remind_hour, remind_min, remind_week, 1);
                mDeviceRemindNotesDataList.add(remindNotesData);
                Log.i(TAG, "==>>remind: " + remindNotesData);
        }
        // 删除数据指令
        if (byteArray.length == 6 && byteArray[0] == 110 && byteArray[1] == 1
                && byteArray[3] == 0x21 && byteArray[5] == -113) {
            // This 6-byte reply carries 0x21 at index 3, the code that clearALLRemindNotesOrder
            // puts at index 2 of its short frame. Byte 4 is the status, and only 0 leads to the
            // updates below.
            Logger.i(TAG, "清除提醒指令已经执行-->");
            if (byteArray[4] == 0) {  //更新界面 更新数据库中的状态值
                // Only DEL_REMIND deletes mRemindNotesData's row here and reloads the list from
                // the database.
                if(currentRemindAction==DEL_REMIND)
                {
                    Log.d(TAG, "---------------------------------删除记录 id:"+mRemindNotesData.remind_id);
                    dbService.deleteRemindNoteByID(mRemindNotesData.remind_id);
                    mRemindNotesDataList = dbService.getRemindNotesList();
                    mRemindNotesAdapter.setRemindNotesDataList(mRemindNotesDataList);
                    mRemindNotesAdapter.notifyDataSetChanged();
                }
                else if(currentRemindAction==DEL_REMIND )
                {
                    if(mRemindNotesData.remind_set_ok==1)
                    {
                        mRemindNotesData.remind_set_ok = 2;
                        dbService.saveRemindNotesData(mRemindNotesData);
                    }
                    else
                    {
                        mRemindNotesData.remind_set_ok = 1;
                        dbService.saveRemindNotesData(mRemindNotesData);
                        
                    }
                        
                }
                // The sends go out two seconds apart from the main looper, which is not held
                // while they wait.
                int delay = 0;
                // Example: with three rows where the first and third have remind_set_ok 1, sends
                // are posted at 0 ms and 4000 ms, because delay grows by 2000 for every row,
                // enabled or not.
                for(final RemindNotesData mData:mRemindNotesDataList)
                {
                    orderType=2;
                    if (mData.remind_set_ok == 1) { //把已开启的闹钟提醒发送给设备
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendOrderToDevice(2,mData);
                            }
                        }, delay);
                    }
                    delay += 2000;
                }
                
            } else {
                Toast.makeText(this, R.string.setting_failed, Toast.LENGTH_SHORT).show();
            }
            // The progress dialog is hidden whether the device reported success or failure.
            mHandler.sendEmptyMessage(PROGRESSBAR_HIDE);
        }
        // 打开,关闭 提醒提醒成功
        if (byteArray.length == 6 && byteArray[0] == 110 && byteArray[1] == 1 && (byteArray[3] == 0x40 || byteArray[3] == 5)
                && byteArray[5] == -113) {
            // Acknowledgment of an add or modify frame (byte 3 is 0x40, or 5). A 5 also meets the
            // clear test below, so such a frame runs both blocks, this one first.
            Log.d(TAG,"mcruHandelType1"+mCurHandleType);
            // State -1 means the clear block has just sent the add order. On devices outside the
            // three short-frame types, all reminders are then requested with order 5 and the state
            // moves to -2, so this step does not run twice.
            if (mCurHandleType==-1&&!deviceType.equals("BASIC") && !deviceType.equals("TIME") && !deviceType.equals("ZeFit2 Pulse")) {  // 获取所有的闹钟提醒
                 sendOrderToDevice(5, null);
                 mCurHandleType=-2;
            }
            // Types 0 and 1 get here directly when the clear reply itself carried 5. Short-frame
            // devices start EnableRemindRunnable on their 0x40 reply in any state. The request
            // runs on a new thread because httpReq returns only with the response.
            if(mCurHandleType==0||mCurHandleType==1)
            {
              new Thread(EnableRemindRunnable).start();
            }
            else if (deviceType.equals("BASIC") || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse")) {
                Message.obtain();
                new Thread(EnableRemindRunnable).start();
            }
        }

        // 清除提醒成功
        if (byteArray.length == 6 && byteArray[0] == 110 && byteArray[1] == 1 && (byteArray[3] == 0x09 || byteArray[3] == 5)
                && byteArray[5] == -113) {
            // Acknowledgment of a clear-one frame (byte 3 is 0x09, or 5). Types 2 and 3 finish on
            // the server. Types 0 and 1 send the add order for the row at mCurListIndex and move
            // to state -1, so a repeat of this reply does not send it again.
            Message.obtain();
            
            Log.d(TAG,"mcruHandelType2"+mCurHandleType);
            if(mCurHandleType==2)
            {
                new Thread(DelRemindRunnable).start();
            }
            else if(mCurHandleType==3)
            {
                    new Thread(DisableRemindRunnable).start();
            }
            else if(mCurHandleType==0)
            {
              orderType=2;
              sendOrderToDevice(orderType, null);
              mCurHandleType=-1;
            }
            else if(mCurHandleType==1)
            {
              orderType=2;
              sendOrderToDevice(orderType, null);
              mCurHandleType=-1;
            }
        } 
        // 成功更新步数
        if (byteArray.length == 6 && byteArray[0] == 110 && byteArray[2] == 1 && byteArray[3] == 0x17 && byteArray[5] == -113) {
            // Step-goal acknowledgment. The four toggles and indices are saved only when byte 4 is
            // 0, so a rejected frame leaves the previous preferences unchanged.
            mHandler.sendEmptyMessage(PROGRESSBAR_HIDE);
            AlreadyReturn = true;
            if (byteArray[4] == 0) {
                Toast.makeText(this, R.string.setting_success, Toast.LENGTH_SHORT).show();
                ConfigHelper.setSharePref(this, "setting", "current_togglebutton_time1", togglebutton_time1.isChecked());
                ConfigHelper.setSharePref(this, "setting", "current_togglebutton_time2", togglebutton_time2.isChecked());
                ConfigHelper.setSharePref(this, "setting", "current_togglebutton_time3", togglebutton_time3.isChecked());
                ConfigHelper.setSharePref(this, "setting", "current_togglebutton_time4", togglebutton_time4.isChecked());
                ConfigHelper.setSharePref(this, "setting", "steps_item1", current_textview_steps_item1);
                ConfigHelper.setSharePref(this, "setting", "steps_item2", current_textview_steps_item2);
                ConfigHelper.setSharePref(this, "setting", "steps_item3", current_textview_steps_item3);
                ConfigHelper.setSharePref(this, "setting", "steps_item4", current_textview_steps_item4);
            } else {
                Toast.makeText(this, R.string.setting_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Maps a stored remind_type to the code sent to the server: 1 to 4 give 2, 3, 0 and 1, 5 and 6
     * keep their value, and any other type gives 0. AddRemindRunnable pads the result to eight
     * binary digits, e.g. type 2 gives 3, sent as "00000011".
     */
    private int CoverOldRemindToCloudRemind(int oldRemindType)
    {
        int ret=0; 
        switch(oldRemindType)
        {
        case 1:
            ret=2;
            break;
        case 2:
            ret=3;
            break;
        case 3:
            ret=0;
            break;
        case 4:
            ret=1;
            break;
        case 5:
            ret=5;
            break;
        case 6:
            ret=6;
            break;
        }
        
        return ret;
    }
    
    //-----------------------------------DOwnload remminders Data ------------------------------//
    Runnable DelRemindRunnable=new Runnable() {  //删除单一的闹钟提醒项
        
        @Override
        public void run() {
            // Runs on its own thread and reads mCurListIndex and the list while the main thread
            // may still be changing them.
            Log.d(TAG, "--DelRemindRunable---");
            String url = ConstantURL.URL_REMIND_DEL;
            // 读取配置文件
            String uid = (String) ConfigHelper.getCommonSharePref(RemindsActivity1.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String watchId = ConfigHelper.GetBind_DN(RemindsActivity1.this);
            Log.d(TAG, "DelRemindRunnable: mCurListIndex="+mCurListIndex);
            String params = "userId=" + uid + "&watchId=" + watchId + "&id=";
            if(mCurListIndex<mRemindNotesDataList.size())
            {
                // The server id is a one-element JSON array appended after "id=", e.g. remind_id
                // 42 gives [{"id":"42"}]. When the index is past the end of the list, nothing is
                // sent and only the dialog is closed.
                String strId="[{\"id\":"+"\""+mRemindNotesDataList.get(mCurListIndex).remind_id+"\"}]";
                Log.d(TAG, "DelRemindRunnable：url="+url);
                Log.d(TAG, "DelRemindRunnable：params="+params);
                Log.d(TAG, "DelRemindRunnable：strId="+strId);
                int respondStatus = mhttpUtil.httpReq("post", url, params+strId);
                String respondBody = mhttpUtil.httpResponseResult;
                HttpResDataService httpResDataService = new HttpResDataService(RemindsActivity1.this);
                // A result of 0 is treated as success and any other value as SYNREMIN_ERROR;
                // either way mCurListIndex travels in arg2.
                int result = httpResDataService.commonParse(respondStatus, respondBody, "13");
                Log.i(TAG, "DelRemindRunnable: i="+result);
                Message msg = Message.obtain();
                switch(result)
                {
                case 0:
                 msg.arg1 = REMIND_MSG_DEL;
                 msg.arg2 = mCurListIndex;
                 msg.what = SYNREMIN_OK;
                 Log.e(TAG, "==>>SYNREMIN_OK1");
                 mHandler.sendMessage(msg);
                 break;
                default:
                 msg.arg1 = REMIND_MSG_DEL;
                 msg.arg2 = mCurListIndex;
                 msg.what = SYNREMIN_ERROR;
                 Log.e(TAG, "==>.SYNREMIN_ERROR1");
                 mHandler.sendMessage(msg);
                 break;
                }
            }
            else
            {
                CloseProgressDiag();
            }
        }
    };
    
    Runnable EnableRemindRunnable=new Runnable() {  //开启单一的闹钟提醒项
        
        @Override
        public void run() {
            Log.d(TAG, "--EnableRemindRunable---");
            String url = ConstantURL.URL_REMIND_MOD;
            
            // Only the row's remind_id is sent, with status=1. The reply is tagged REMIND_MSG_ADD,
            // which makes the handler mark the row enabled.
            RemindNotesData remindData = mRemindNotesDataList.get(mCurListIndex);
            Log.d(TAG, "mCurListIndex is  "+mCurListIndex);
            String params = "id=" + remindData.remind_id +"&status=1";
            Log.d(TAG, "EnableRemindRunnable：url="+url+", params="+params);
            int respondStatus = mhttpUtil.httpReq("post", url, params);
            String respondBody = mhttpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(RemindsActivity1.this);
            int result = httpResDataService.commonParse(respondStatus, respondBody, "11");
            Log.i(TAG, "EnableRemindRunnable: i="+result);
            if (result==0) {
                Message msg = Message.obtain();
                msg.arg1 = REMIND_MSG_ADD;
                msg.arg2 = mCurListIndex;
                msg.what = SYNREMIN_OK;
                Log.e(TAG, "==>>SYNREMIN_OK2");
                mHandler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.arg1 = REMIND_MSG_ADD;
                msg.arg2 = mCurListIndex;
                msg.what = SYNREMIN_ERROR;
                Log.e(TAG, "==>.SYNREMIN_ERROR2");
                mHandler.sendMessage(msg);
            }
        }
    };
    
    Runnable DisableRemindRunnable=new Runnable() {  //关闭单一的闹钟提醒项 
        
        @Override
        public void run() {
            Log.d(TAG, "--DisableRemindRunable---");
            String url = ConstantURL.URL_REMIND_MOD;
            
            // Same request as EnableRemindRunnable but with status=0. The reply is tagged
            // REMIND_MSG_DEL, and with handle type 3 the handler stores remind_set_ok 2 for the
            // row.
            RemindNotesData remindData = mRemindNotesDataList.get(mCurListIndex);
            String params = "id=" + remindData.remind_id +"&status=0";
            Log.d(TAG, "DisableRemindRunnable：url="+url+", params="+params);
            int respondStatus = mhttpUtil.httpReq("post", url, params);
            String respondBody = mhttpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(RemindsActivity1.this);
            int result = httpResDataService.commonParse(respondStatus, respondBody, "12");
            Log.i(TAG, "DisableRemindRunnable: i="+result);
            if (result == 0) {
                Message msg = Message.obtain();
                msg.arg1 = REMIND_MSG_DEL;
                msg.arg2 = mCurListIndex;
                msg.what = SYNREMIN_OK;
                Log.e(TAG, "==>>SYNREMIN_OK3");

                mHandler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.arg1 = REMIND_MSG_DEL;
                msg.arg2 = mCurListIndex;
                msg.what = SYNREMIN_ERROR;
                Log.e(TAG, "==>.SYNREMIN_ERROR3");


                mHandler.sendMessage(msg);
            }
        }
    };
    
    Runnable AddRemindRunnable=new Runnable() {  //添加单一的闹钟提醒项
        @Override
        public void run() {
            Log.d(TAG, "--GetAddRemindRunable---");
            String url = ConstantURL.URL_REMIND_ADD;
            Log.d(TAG,"请求地址："+url);
            // 读取配置文件
            String uid = (String) ConfigHelper.getCommonSharePref(RemindsActivity1.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String watchId=ConfigHelper.GetBind_DN(RemindsActivity1.this);
            // The week string is sent reversed and the time as hours plus two-digit minutes, e.g.
            // hours 7 and minutes 5 give "7:05". The text doubles as the detail.
            RemindNotesData remindData=mRemindNotesDataList.get(mCurListIndex);
            String repeat=new StringBuffer(remindData.remind_week).reverse().toString();
            String time=remindData.remind_time_hours+":"+String.format("%02d", remindData.remind_time_minutes);
            String type=padStr(Integer.toBinaryString(CoverOldRemindToCloudRemind(remindData.remind_type)),"0",8);
            String text=remindData.remind_text,detail=text,status="1",doType="1",id="0";
            String params = "userId=" + uid + "&watchId=" + watchId+"&repeat="+repeat+
                    "&time="+time+"&type="+type+"&text="+text+"&detail="+detail+"&status="+status+"&doType="+doType+"&id="+id;
            Log.d(TAG,"请求地址："+url+"params"+params);
            int respondStatus = mhttpUtil.httpReq("post", url, params);
            String respondBody = mhttpUtil.httpResponseResult;

            HttpResDataService httpResDataService = new HttpResDataService(RemindsActivity1.this);
            int result = httpResDataService.commonParse(respondStatus, respondBody, "9");
            Log.i(TAG,"------------->>>:"+result);
            // Unlike the other server calls, success here is any result of 90000 or more.
            if (result>=90000) {
                Message msg = Message.obtain();
                msg.arg1 = REMIND_MSG_ADD;
                msg.arg2 = mCurListIndex;
                msg.what = SYNREMIN_OK;
                Log.e(TAG, "==>>SYNREMIN_OK4");
                mHandler.sendMessage(msg);
            } else {
                Message msg=Message.obtain();
                msg.arg1 = REMIND_MSG_ADD;
                msg.arg2 = mCurListIndex;
                msg.what = SYNREMIN_ERROR;
                Log.e(TAG, "==>.SYNREMIN_ERROR4");
                mHandler.sendMessage(msg);
            }
        }
    };

    private Handler mHandler=new Handler() {  //闹钟提醒的handler
        @Override
        public void handleMessage(Message msg) {
           // Runs on the main thread; every message is dropped once onDestroy has cleared mIsBind.
           if(mIsBind)
           {
              Log.d(TAG, "MSG is "+msg.what);
              switch (msg.what) {
                case PROGRESSBAR_HIDE:
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    // 判断是否连接上设备
                    if (!isConnected) {
                        Toast.makeText(PublicData.appContext2, R.string.no_found_device, Toast.LENGTH_SHORT).show();
                    }
                    break;
                
                case SYNREMIN_OK:
                    // Success ends the BLE session and sets both flags the timeout checks, so a
                    // later timeout for this connection shows nothing.
                    if (mBluetoothLeService != null)
                        mBluetoothLeService.close();
                    IsSynsuccessed = true;
                    AlreadyReturn = true;
                    CloseProgressDiag();
                    // REMIND_MSG_ADD marks the row enabled (remind_set_ok 1). REMIND_MSG_DEL
                    // deletes it for type 2 or marks it disabled (2) for type 3. The row is taken
                    // from mCurListIndex, not from msg.arg2.
                    if(msg.arg1==REMIND_MSG_ADD)
                    {
                      RemindNotesData mData1=mRemindNotesDataList.get(mCurListIndex);
                      mData1.remind_set_ok=1;
                      dbService.saveRemindNotesData(mData1);
                      mRemindNotesAdapter.notifyDataSetChanged();
                    }
                    else if(msg.arg1==REMIND_MSG_DEL)
                    {
                        if(mCurHandleType==2)
                        {
                            Log.d(TAG, "---------------------------------------[delete - timing]--timing id:"+mRemindNotesDataList.get(mCurListIndex).remind_id+"--------------------------------");
                                    Log.d(TAG, "handleMessage: mCurListIndex="+mCurListIndex);
                            dbService.deleteRemindNoteByID(mRemindNotesDataList.get(mCurListIndex).remind_id);
                            mRemindNotesDataList.remove(mCurListIndex);
                            mRemindNotesAdapter.notifyDataSetChanged();
                        }
                        else if(mCurHandleType==3)
                        {
                            RemindNotesData mData1=mRemindNotesDataList.get(mCurListIndex);
                            mData1.remind_set_ok=2;
                            dbService.saveRemindNotesData(mData1);
                            mRemindNotesAdapter.notifyDataSetChanged();
                        }
                    }
                    if (isActive) {
                        DialogUtilNew.displayConfirm(RemindsActivity1.this, getString(R.string.setting_success), getString(R.string.ok), true, null);
                    } 
                    break;

                case SYNREMIN_ERROR:
                // An error that arrives after the timeout has fired is ignored, since the timeout
                // has already closed the connection and shown the failure.
                if (!IsTimeOut) {  //同步时间未超时
                    if (mBluetoothLeService != null)
                        mBluetoothLeService.close();
                    AlreadyReturn = true;
                    IsSynsuccessed = false;
                    // Reloads the list from the database so the screen shows the stored state
                    // again.
                    readDB();  //读取最新的数据
                    if (!IsSynsuccessed) {
                        CloseProgressDiag();
                        Log.e(TAG, "==>>SYNREMIN_ERROR");
                        if (isActive) {   // 如果是激活状态
                            DialogUtilNew.displayConfirm(RemindsActivity1.this, getString(R.string.setting_failed),
                                    getString(R.string.ok), true, null);
                        }
                    }
                }
                break;
                case SYNREMIN_TIMEOUT:
                    // Only the timeout that carries the current RandCode is handled; timeouts from
                    // earlier connections are skipped.
                    if (RandCode == msg.arg2) {
                        Log.d(TAG, "timout.............");
                        /**
                         * 连接其他设备没有回应就断开当前的连接
                         */
                        if (IsSynsuccessed == false && AlreadyReturn == false) {
                            // Neither a result nor an acknowledgment has arrived: the connection
                            // is closed, IsTimeOut blocks a late SYNREMIN_ERROR, and the list is
                            // reloaded.
                            IsTimeOut = true;
                            if (mBluetoothLeService != null)
                                mBluetoothLeService.close();
                            readDB();
                        }
                        /** 蓝牙设备未返回数据 */
                        if (IsSynsuccessed == false && AlreadyReturn == false) {
                            CloseProgressDiag();
                            Log.e(TAG, "==>>SYNREMIN_TIMEOUT");
                            if (isActive) {
                                DialogUtilNew.displayConfirm(RemindsActivity1.this, getString(R.string.setting_failed),
                                        getString(R.string.ok), true, null);
                            } 
                        }
                    }
                    break;

                default:
                    break;
                }
           }
        };
    };
    
    
//--------------------------------------------------------与设备通讯的函数模块  --------------------------------------------------//
    private void getGattServiceAndSendData() {  //连接成功之后发送指令
        // Called once per connection from the GATT receiver; it sends the order chosen before
        // connectBluetooth ran.
        Log.d(TAG, "getGattServiceAndSendData: orderType="+orderType+", mCurHandleType="+mCurHandleType);
        sendOrderToDevice(orderType,null);
    }
    
    /**
     * deviceType is reread from preferences on every call; it decides the frame layout and whether
     * sendPackets or sendDataToPedometer is used. Orders 2, 3 and 4 read mRemindNotesDataList at
     * mCurListIndex, which must be a valid index at this point; order 2 takes mData instead when
     * one is given.
     */
    private void sendOrderToDevice(int orderType,RemindNotesData mData) {

        deviceType = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
        byte[] bytes=null;
        if (mBluetoothLeService != null) {
            switch (orderType) {  
                case 1:
                    bytes = setStepsTargetOrder();
                    break;
                case 2:
                    currentRemindAction=ADD_REMIND;
                    RemindNotesData mData1=mData!=null ? mData : mRemindNotesDataList.get(mCurListIndex);
                    bytes = addRemindNoteOrder(mData1);
                    break;
                case 3:
                    currentRemindAction=MOD_REMIND;
                    bytes = modifyRemindNoteOrder(mRemindNotesDataList.get(mCurListIndex));
                    break;
                case 4://清除某一个独立的闹钟提醒
                    currentRemindAction=DEL_REMIND;
                    bytes = clearARemindNoteOrder();
                    break;
                case 5:
                    bytes = getRemindNoteOrders();
                    break;
                case 6:
                    bytes = clearALLRemindNotesOrder();
                    break;
            }
            
            // The three short-frame device types send through sendDataToPedometer, and every other
            // type sends through sendPackets.
            if (mBluetoothLeService!=null&&!deviceType.equals("BASIC") && !deviceType.equals("TIME") && !deviceType.equals("ZeFit2 Pulse")) {
                mBluetoothLeService.sendPackets(bytes);
            }else {
                mBluetoothLeService.sendDataToPedometer(bytes);
            }
            Log.d(TAG, "sendOrderToDevice: send="+NumberUtils.bytes2HexString(bytes));
            Log.d(TAG, "sendOrderToDevice: orderType="+orderType);
        } else {
            Log.d(TAG, "mBluetoothLeService==null");
        }
    }
    
    /**
     * The 29-byte frames share 0x05 at index 2 and differ at index 3: 0 in addRemindNoteOrder, 1
     * in modifyRemindNoteOrder, 2 in clearARemindNoteOrder, 3 in clearALLRemindNotesOrder, and 4
     * here. Every byte between that header and the final -113 stays 0.
     */
    private byte[] getRemindNoteOrders() {
        byte[] bytes = new byte[29];
        bytes[0] = (byte) 0x6e;
        bytes[1] = 0x01;
        bytes[2] = 0x05;
        bytes[3] = 0x04;
        bytes[28] = -113;
        
        return bytes;
    }

    /**
     * Builds a 20-byte frame holding, for each enabled segment, the running percentage of the
     * total, written as intToByteArray elements [3] then [2]. Enable flags sit at 15 to 18 and the
     * total at 11 to 14. Example: segments 1, 2 and 4 on with 5000, 3000 and 2000 steps give a
     * total of 10000. Segment 1 gets 50, segment 2 gets 80, segment 3 gets zeros, and segment 4
     * gets the fixed 100.
     */
    private byte[] setStepsTargetOrder() {
        int totalSteps = 20;
        int current_target_steps1 = 0;
        int current_target_steps2 = 0;
        int current_target_steps3 = 0;
        int current_target_steps4 = 0;
        byte[] bytes = new byte[20];
        bytes[0] = (byte) 0x6e;
        bytes[1] = 0x01;
        bytes[2] = 0x17;
        totalSteps = totalTargetSteps();

        current_target_steps1 = (current_textview_steps_item1 + 1) * 1000;
        current_target_steps2 = (current_textview_steps_item2 + 1) * 1000;
        current_target_steps3 = (current_textview_steps_item3 + 1) * 1000;
        current_target_steps4 = (current_textview_steps_item4 + 1) * 1000;
        // With no enabled segment every payload byte stays 0, and no division by a zero total
        // takes place.
        if (totalSteps == 0) {
            bytes[3] = 0;
            bytes[4] = 0;
            bytes[5] = 0;
            bytes[6] = 0;
            bytes[7] = 0;
            bytes[8] = 0;
            bytes[9] = 0;
            bytes[10] = 0;
            bytes[11] = 0;
            bytes[12] = 0;
            bytes[13] = 0;
            bytes[14] = 0;
            bytes[15] = 0;
            bytes[16] = 0;
            bytes[17] = 0;
            bytes[18] = 0;
        } else {
            if (togglebutton_time1.isChecked() && current_target_steps1 != 0) {
                bytes[3] = NumberUtils.intToByteArray(current_target_steps1 * 100 / totalSteps)[3];
                bytes[4] = NumberUtils.intToByteArray(current_target_steps1 * 100 / totalSteps)[2];
                bytes[15] = 0x01;
            } else {
                // A disabled segment, or one whose index is -1 and so yields 0 steps, is zeroed
                // here so that it adds nothing to the running sums of later segments.
                current_target_steps1 = 0;
                bytes[3] = 0;
                bytes[4] = 0;
                bytes[15] = 0;
            }

            if (togglebutton_time2.isChecked() && current_target_steps2 != 0) {
                bytes[5] = NumberUtils.intToByteArray((current_target_steps1 + current_target_steps2) * 100 / totalSteps)[3];
                bytes[6] = NumberUtils.intToByteArray((current_target_steps1 + current_target_steps2) * 100 / totalSteps)[2];
                bytes[16] = 0x01;
            } else {
                current_target_steps2 = 0;
                bytes[5] = 0;
                bytes[6] = 0;
                bytes[16] = 0;
            }
            if (togglebutton_time3.isChecked() && current_target_steps3 != 0) {
                bytes[7] = NumberUtils.intToByteArray(
                        (current_target_steps1 + current_target_steps2 + current_target_steps3) * 100 / totalSteps)[3];
                bytes[8] = NumberUtils.intToByteArray(
                        (current_target_steps1 + current_target_steps2 + current_target_steps3) * 100 / totalSteps)[2];
                bytes[17] = 0x01;
            } else {
                current_target_steps3 = 0;
                bytes[7] = 0;
                bytes[8] = 0;
                bytes[17] = 0;
            }
            if (togglebutton_time4.isChecked() && current_target_steps4 != 0) {
                bytes[9] = NumberUtils.intToByteArray(100)[3];  //第四段固定为100%
                bytes[10] = NumberUtils.intToByteArray(100)[2];
                bytes[18] = 0x01;
            } else {
                current_target_steps4 = 0;
                bytes[9] = 0;
                bytes[10] = 0;
                bytes[18] = 0;
            }
            // The total takes four bytes, copied from intToByteArray elements 3, 2, 1 and 0 in
            // that order.
            bytes[11] = NumberUtils.intToByteArray(totalSteps)[3];
            bytes[12] = NumberUtils.intToByteArray(totalSteps)[2];
            bytes[13] = NumberUtils.intToByteArray(totalSteps)[1];
            bytes[14] = NumberUtils.intToByteArray(totalSteps)[0];
        }

        bytes[19] = -113;
        Logger.d(TAG, "设置的current_steps1=" + current_target_steps1 + " current_steps2=" + current_target_steps2 + " current_steps3=" + current_target_steps3
                + " current_steps4=" +  current_target_steps4);

        return bytes;
    }

    // 设置时间表
    private byte[] addRemindNoteOrder(RemindNotesData mData) {
        // Short frame: 0x40 at index 2, a type code at 3, then hour, minute and the first byte of
        // the week bit string at 4 to 6, and -113 at 7. Types 1 to 4 get 2, 3, 0 and 1, and any
        // unlisted type gets 0xFF. Without mData only the header and the final byte are set.
        deviceType = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
        byte[] bytes;

        if (deviceType.equals("BASIC") || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse")) {

            bytes = new byte[8];
            bytes[0] = (byte) 0x6e;
            bytes[1] = 0x01;
            bytes[2] = 0x40;

            if (mData != null) {
                if (mData.remind_type == 1) {
                    bytes[3] = 0x02;
                } else if (mData.remind_type == 2) {
                    bytes[3] = 0x03;
                } else if (mData.remind_type == 3) {
                    bytes[3] = 0x00;
                } else if (mData.remind_type == 4) {
                    bytes[3] = 0x01;
                } else if (mData.remind_type == 5) {
                    // Within the short-frame branch, type 5 is sent as 0x04 and type 6 as 0xFF.
                    bytes[3] = 0x05;
                    if (deviceType.equals("BASIC") || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse")) {
                        bytes[3] = 0x04;
                    }
                } else if(mData.remind_type == 6){
                    bytes[3] = 0x06;
                    if (deviceType.equals("BASIC") || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse")) {
                        bytes[3] = (byte) 0xFF;
                    }
                }else {
                    bytes[3] = (byte) 0xFF;
                }

                bytes[4] = NumberUtils.intToByteArray(mData.remind_time_hours)[3];
                bytes[5] = NumberUtils.intToByteArray(mData.remind_time_minutes)[3];
                bytes[6] = NumberUtils.binaryStr2Bytes(mData.remind_week)[0];
            }
            bytes[7] = -113;
        } else {

            // Long frame: sub-code 0 at index 3, then the same fields one place further on. Type
            // codes for 1 to 4 are one above the short ones (1 gives 3, 4 gives 2). Type 5 gives
            // 6, and type 6 gives 7, or 8 for one further device type.
            bytes = new byte[29];
            bytes[0] = (byte) 0x6e;
            bytes[1] = 0x01;
            bytes[2] = 0x05;
            bytes[3] = 0x00;
            
            if (mData != null) {
                if (mData.remind_type == 1) {
                    bytes[4] = 0x03;
                } else if (mData.remind_type == 2) {
                    bytes[4] = 0x04;
                } else if (mData.remind_type == 3) {
                    bytes[4] = 0x01;
                } else if (mData.remind_type == 4) {
                    bytes[4] = 0x02;
                } else if (mData.remind_type == 5) {
                    bytes[4] = 0x06;
                    
                } else if (mData.remind_type == 6) {
                    bytes[4] = 0x07;
                    if (deviceType.equals("skmei")) {
                        bytes[4] = 0x08;
                    }
                }else {
                    bytes[4] = (byte) 0xFF;
                     
                }

                bytes[5] = NumberUtils.intToByteArray(mData.remind_time_hours)[3];
                bytes[6] = NumberUtils.intToByteArray(mData.remind_time_minutes)[3];
                bytes[7] = NumberUtils.binaryStr2Bytes(mData.remind_week)[0];

            }
            bytes[28] = -113;
        }

        return bytes;
    }

    /**
     * The long frame carries two reminders. The argument fills indices 4 to 7 using the long type
     * codes, and mRemindNotesData fills 24 to 27 using the short type codes. The short frame is
     * built from mRemindNotesData only.
     */
    private byte[] modifyRemindNoteOrder(RemindNotesData oldRemind) {
        deviceType = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);

        byte[] bytes;

        if (deviceType.equals("BASIC") || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse")) {

            bytes = new byte[11];
            bytes[0] = (byte) 0x6e;
            bytes[1] = 0x01;
            bytes[2] = 0x41;

            if (mRemindNotesData != null) {
                if (mRemindNotesData.remind_type == 1) {
                    bytes[4] = 0x02;
                } else if (mRemindNotesData.remind_type == 2) {
                    bytes[4] = 0x03;
                } else if (mRemindNotesData.remind_type == 3) {
                    bytes[4] = 0x00;
                } else if (mRemindNotesData.remind_type == 4) {
                    bytes[4] = 0x01;
                } else if (mRemindNotesData.remind_type == 5) {
                    bytes[4] = 0x05;
                } else if (mRemindNotesData.remind_type == 6) {
                    bytes[4] = 0x06;
                } else {
                    bytes[4] = (byte) 0xFF;
                }

                bytes[4] = NumberUtils.intToByteArray(mRemindNotesData.remind_time_hours)[3];
                bytes[5] = NumberUtils.intToByteArray(mRemindNotesData.remind_time_hours)[3];
                bytes[6] = NumberUtils.binaryStr2Bytes(mRemindNotesData.remind_week)[0];
            }
            bytes[7] = -113;
        } else {
            bytes = new byte[29];
            bytes[0] = (byte) 0x6e;
            bytes[1] = 0x01;
            bytes[2] = 0x05;
            bytes[3] = 0x01;

            if (oldRemind != null) {
                if (oldRemind.remind_type == 1) {
                    bytes[4] = 0x03;
                } else if (oldRemind.remind_type == 2) {
                    bytes[4] = 0x04;
                } else if (oldRemind.remind_type == 3) {
                    bytes[4] = 0x01;
                } else if (oldRemind.remind_type == 4) {
                    bytes[4] = 0x02;
                } else if (oldRemind.remind_type == 5) {
                    bytes[4] = 0x06;
                } else if (oldRemind.remind_type == 6) {
                    bytes[4] = 0x07;
                } else {
                    bytes[4] = (byte) 0xFF;
                }

                bytes[5] = NumberUtils.intToByteArray(oldRemind.remind_time_hours)[3];
                bytes[6] = NumberUtils.intToByteArray(oldRemind.remind_time_minutes)[3];
                bytes[7] = NumberUtils.binaryStr2Bytes(oldRemind.remind_week)[0];
            }

            if (mRemindNotesData != null) {
                if (mRemindNotesData.remind_type == 1) {
                    bytes[24] = 0x02;
                } else if (mRemindNotesData.remind_type == 2) {
                    bytes[24] = 0x03;
                } else if (mRemindNotesData.remind_type == 3) {
                    bytes[24] = 0x00;
                } else if (mRemindNotesData.remind_type == 4) {
                    bytes[24] = 0x01;
                } else if (mRemindNotesData.remind_type == 5) {
                    bytes[24] = 0x05;
                } else if (mRemindNotesData.remind_type == 6) {
                    bytes[24] = 0x06;
                } else {
                    bytes[24] = (byte) 0xFF;
                }

                bytes[25] = NumberUtils.intToByteArray(mRemindNotesData.remind_time_hours)[3];
                bytes[26] = NumberUtils.intToByteArray(mRemindNotesData.remind_time_hours)[3];
                bytes[27] = NumberUtils.binaryStr2Bytes(mRemindNotesData.remind_week)[0];

            }
            bytes[28] = -113;
        }

        return bytes;
    } 

    // 清除某一个独立的提醒
    private byte[] clearARemindNoteOrder() {
        // An edit clears the reminder as it was before (mOldRemindData): its row already holds the new
        // values. Otherwise the list is read before anything else, so an invalid mCurListIndex
        // (for example -1 from indexOf) throws before any frame is built.
        RemindNotesData mData= mCurHandleType==1 ? mOldRemindData : mRemindNotesDataList.get(mCurListIndex);
        deviceType = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);

        byte[] bytes;

        if (deviceType.equals("BASIC") || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse")) {

            // The short frame names the reminder by hour and minute alone. It puts 0x09 at index
            // 2, the code that the clear acknowledgment in parseBytesArray looks for at index 3.
            bytes = new byte[6];
            bytes[0] = (byte) 0x6e;
            bytes[1] = 0x01;
            bytes[2] = 0x09;
            bytes[3] = NumberUtils.intToByteArray(mData.remind_time_hours)[3];
            bytes[4] = NumberUtils.intToByteArray(mData.remind_time_minutes)[3];
            bytes[5] = -113;
        } else {
            // The long frame uses sub-code 2 and the same type codes and field positions as the
            // long add frame.
            bytes = new byte[29];
            bytes[0] = (byte) 0x6e;
            bytes[1] = 0x01;
            bytes[2] = 0x05;
            bytes[3] = 0x02;
            if ((mRemindNotesDataList!=null && mRemindNotesDataList.size() > 0)||mCurListIndex<mRemindNotesDataList.size()) {
                if(mData!=null)
                {
                    if (mData.remind_type == 1) {
                        bytes[4] = 0x03;
                    } else if (mData.remind_type == 2) {
                        bytes[4] = 0x04;
                    } else if (mData.remind_type == 3) {
                        bytes[4] = 0x01;
                    } else if (mData.remind_type == 4) {
                        bytes[4] = 0x02;
                    } else if (mData.remind_type == 5) {
                        bytes[4] = 0x06;
                    } else if (mData.remind_type == 6) {
                        bytes[4] = 0x07;
                        if (deviceType.equals("skmei")) {
                            bytes[4] = 0x08;
                        }
                    }else {
                        bytes[4] = (byte) 0xFF;
                    }

                    bytes[5] = NumberUtils.intToByteArray(mData.remind_time_hours)[3];
                    bytes[6] = NumberUtils.intToByteArray(mData.remind_time_minutes)[3];
                    bytes[7] = NumberUtils.binaryStr2Bytes(mData.remind_week)[0];
                    
                }

            }
            bytes[28] = -113;
        }

        return bytes;
    }
    
    //清除所有的提醒
    private byte[] clearALLRemindNotesOrder() {


        deviceType = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);

        byte[] bytes;

        // The short frame is five bytes with 0x21 at index 2 and 0x01 at index 3. The long frame
        // uses sub-code 3 with an empty body.
        if (deviceType.equals("BASIC") || deviceType.equals("TIME") || deviceType.equals("ZeFit2 Pulse")) {

            bytes = new byte[5];
            bytes[0] = (byte) 0x6e;
            bytes[1] = 0x01;
            bytes[2] = 0x21;
            bytes[3] = 0x01;
            bytes[4] = -113;
        } else {
            bytes = new byte[29];
            bytes[0] = (byte) 0x6e;
            bytes[1] = 0x01;
            bytes[2] = 0x05;
            bytes[3] = 0x03;
            bytes[28] = -113;
        }

        return bytes;
    }

}
