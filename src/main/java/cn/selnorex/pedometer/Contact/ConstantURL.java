/*
 * Holds the server addresses the app calls, each built as a static final string by appending a
 * fixed path to HOST. HOST is read once from the system property pedometer.host when the class is
 * initialized, and falls back to a built-in default when that property is unset. HOST itself is
 * not final, but every endpoint constant is computed from it during class initialization, so
 * assigning HOST later changes none of them. To use another server, set the property before any
 * code touches this class. The new-app check, app update and firmware update constants all resolve
 * to the same check_version path.
 */
package cn.selnorex.pedometer.Contact;

/**
 * 类 名 称：ConstantURL
 * 功 能 描 述：服务器相关配置
 */

public class ConstantURL {

    /**
     * Host域名
     */
    public static String HOST = System.getProperty("pedometer.host", "http://api.vendor.example");

    /**
     * 注册
     */
    public static final String URL_REG = HOST + "/sport/api/reg_for_france";

    /**
     * 登录
     */
    public static final String URL_LOGIN = HOST + "/sport/api/login";

    /**
     * 忘记密码
     */
    public static final String URL_FORGOT_PWD = HOST + "/sport/api/forgot_passwd";

    /**
     * 修改用户信息
     */
    public static final String URL_SET_USERINFO = HOST + "/sport/api/set_user_info";

    /**
     * 获取用户信息
     */
    public static final String URL_GET_USERINFO = HOST + "/sport/api/get_user_info";

    /**
     * 修改密码
     */
    public static final String URL_MODIFY_PASSWORD = HOST + "/sport/api/modify_password";

    /**
     * 获取计步数据
     */
    public static final String URL_GET_SPORT_DATA = HOST + "/sport/api/get_sport_total";

    /**
     * 获取睡眠总计数据
     */
    public static final String URL_GET_SLEEP_TOTAL_DATA = HOST + "/selnorex/api/sleep/total";

    /**
     * 获取睡眠记录
     */
    public static final String URL_GET_SLEEP_RECORD_DATA = HOST + "/selnorex/api/sleep/record";

    /**
     * 获取心率数据
     */
    public static final String URL_GET_HEARTRATE_DATA = HOST + "/selnorex/api/heartrate/getHeartRecord";

    /**
     * 上传计步数据
     */
    public static final String URL_UPLOAD_SPORT_DATA = HOST + "/selnorex/api/comm/api/sportdataupload";

    /**
     * 上传睡眠数据
     */
    public static final String URL_UPLOAD_SLEEP_DATA = HOST + "/selnorex/api/sleep/record/upload";

    /**
     * 设置睡眠目标
     */
    public static final String URL_UPLOAD_SLEEP_GOAL = HOST + "/selnorex/api/sleep/target";

    /**
     * 提交静坐提醒
     */
    public static final String URL_SET_STAY_REMIND = HOST + "/sport/api/set_stay_remind";

    /**
     * 查询静坐提醒
     */
    public static final String URL_GET_STAY_REMIND = HOST + "/sport/api/get_stay_remind";

    /**
     * 上传心率数据
     */
    public static final String URL_UPLOAD_HEARTRATE_DATA = HOST + "/selnorex/api/heartrate/uploadHeartRecord";

    /**
     * 更新 access toke
     */
    public static final String URL_ACCESS_TOKEN = HOST + "/selnorex/api/token/refresh";

    /**
     * 绑定对比 URL
     */
    public static final String URL_BIND_CHECK = HOST + "/sport/api/get_binddevices";

    /**
     * 绑定 URL
     */
    public static final String URL_BIND_BIND = HOST + "/sport/api/device_bind";

    /**
     * 解绑 URL
     */
    public static final String URL_BIND_UNBIND = HOST + "/sport/api/device_unbind";

    /**
     * 获取设备 URL
     */
    public static final String URL_GET_DEVICE = HOST + "/sport/api/get_devices";

    /**
     * 获取目标值
     */
    public static final String URL_GOAL_GET = HOST + "/selnorex/api/sport-info/target";

    /**
     * 设定目标值
     */
    public static final String URL_GOAL_SET = HOST + "/selnorex/api/sport-info/target/set";

    /**
     * 添加来电/短信提醒
     */
    public static final String URL_REMIND_ADD = HOST + "/sport/api/add_remind_info";

    /**
     * 删除来电/短信提醒
     */
    public static final String URL_REMIND_DEL = HOST + "/sport/api/delete_remind_info";

    /**
     * 修改来电/短信提醒
     */
    public static final String URL_REMIND_MOD = HOST + "/sport/api/modify_remind_status";

    /**
     * 获取来电/短信提醒
     */
    public static final String URL_REMIND_GET = HOST + "/sport/api/get_remind_info";

    /**
     * 新程序检测
     */
    public static final String URL_NEWAPP_CHECK = HOST + "/common/api/check_version";

    /**
     * 新固件检测
     */
    public static final String URL_FIREWARE_CHECK = HOST + "/common/api/get_firmware_info";

    /**
     * 上传头像
     */
    public static final String URL_UPLOADIMG = HOST + "/sport/api/set_upload_img";

    /**
     * 下载头像
     */
    public static final String URL_IMGPATH = HOST + "/sportimg/user";

    /**
     * 上传固件版本信息
     */
    public static final String URL_UPLOAD_FWVER = HOST + "/sport/api/set_device_version";

    /**
     * 下载固件新版本信息
     */
    public static final String URL_DOWNLOAD_FWVER = HOST + "/sport/api/get_device_version";

    /**
     * 触发睡眠提醒配置
     */
    public static final String URL_SET_SLEEP_TIME = HOST + "/sport/api/set_sleep_remind";

    /**
     * 触发睡眠提醒查询
     */
    public static final String URL_GET_SLEEP_TIME = HOST + "/sport/api/get_sleep_remind";

    /**
     * 配置来电/短信提醒开关
     */
    public static final String URL_SET_NOTISW = HOST + "/sport/api/set_notify_info";

    /**
     * 查询来电/短信提醒开关
     */
    public static final String URL_GET_NOTISW = HOST + "/sport/api/get_notify_info";

    /**
     * 配置同步
     */
    public static final String URL_SET_SYNCSW = HOST + "/sport/api/set_sync_switch";

    /**
     * 查询同步
     */
    public static final String URL_GET_SYNCSW = HOST + "/sport/api/get_sync_switch";

    /**
     * 配置心率
     */
    public static final String URL_SET_HEARTRATE_CONFIG = HOST + "/api/personconfig/uploadPersonConfig";

    /**
     * 读取心率配置
     */
    public static final String URL_GET_HEARTRATE_CONFIG = HOST + "/selnorex/api/personconfig/getPersonConfig";

    /**
     * 查询app是否有新版本
     */
    public static final String URL_APP_UPDATE = HOST + "/common/api/check_version";

    /**
     * 查询设备固件是否有新版本
     */
    public static final String URL_FIRMWARE_UPDATE = HOST + "/common/api/check_version";

    /**
     * 帮助与支持
     */
    public static final String URL_QUESTIONS = "http://www.maker.example/support";
    /**
     * Holds a plain mail address rather than a web address; like its two neighbours it is fixed
     * text that does not use HOST, so changing the pedometer.host property leaves it unchanged.
     */
    public static final String URL_SUPPORT_EMAIL = "support@maker.example";
    /**
     * Absolute address of the terms page on a separate domain from HOST; if that page moves it
     * must be edited here, because it does not follow the host property as the endpoints above do.
     */
    public static final String URL_TERMS_SERVICE = "http://www.maker.example/credits-legal-mentions";

}
