/*
 * Stand-in for the maker's cloud API (ConstantURL.HOST, and the hard-coded set_user_info URL),
 * which cannot be reached from here. It is used only by this project's start and tests, never
 * built into the app.
 *
 * A small working server on 127.0.0.1 (JDK com.sun.net.httpserver, no other dependency). It
 * serves the paths the app calls, reads the requests the app sends and answers with the JSON
 * its parsers read: every answer is {"result":..., "message":..., "data":...}, result "0" on
 * success. It keeps accounts, profiles, goals, reminders, alert and sync switches, the sleep
 * window, inactivity and heart-rate settings, watch bindings and firmware versions, and the
 * sport, sleep and heart-rate records uploaded to it, and answers every query from what it
 * holds. Times the app sends as text are read in the JVM's default time zone.
 *
 * The app has no registration screen: the code that starts the server adds the accounts
 * (addAccount) and publishes the firmware and app versions it reports, with their download
 * addresses.
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CloudServer {

    public static final String OK = "0";
    public static final String FAIL = "1";
    public static final String WRONG_PASSWORD = "1101";
    public static final String NO_SUCH_ACCOUNT = "1102";
    public static final String BOUND_TO_OTHER = "7782";
    public static final String UNBIND_REFUSED = "7784";
    public static final String WATCH_FREE = "7789";
    public static final String SAME_TYPE_BOUND = "7795";

    /** One user of the cloud. Profile fields hold what login returns; units use the login code ("0" metric). */
    public static class Account {
        public final String id;
        public final String userId;
        public String email;
        public String password;
        public String userName;
        public String nickName;
        public String gender = "0";
        public String birthDate = "1990-01-01";
        public String height = "170";
        public String weight = "65";
        public String heightUnit = "0";
        public String weightUnit = "0";
        public String imgUrl = "";
        public int countryId = 0;
        public String token = "";
        /** steps_target, distance_target, calories_target, active_target, sleep_target. */
        public final Map<String, Integer> goals = new LinkedHashMap<>();
        public final List<Reminder> reminders = new ArrayList<>();
        public String sleepStartTime = "23:00";
        public String sleepEndTime = "07:00";
        public String sleepStatus = "1";
        /** Last status posted to set_notify_info (7 switches, or the call-alert mode). */
        public String notifyStatus = "0000000";
        public int stayStatus = 0;
        public int stayInterval = 30;
        public String stayStartTime = "10:00";
        public String stayEndTime = "20:00";
        public String stayRepeat = "0000000";
        public String syncStatus = "0";
        /** Last heart-rate settings posted (the JSON's fields), empty until then. */
        public final Map<String, Object> heartRateConfig = new LinkedHashMap<>();
        public final List<SportRecord> sportRecords = new ArrayList<>();
        public final List<SleepRecord> sleepRecords = new ArrayList<>();
        public final List<HeartRecord> heartRecords = new ArrayList<>();

        Account(String id, String userId, String email, String password) {
            this.id = id;
            this.userId = userId;
            this.email = email;
            this.password = password;
            this.userName = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
            this.nickName = userName;
            goals.put("steps_target", 7000);
            goals.put("distance_target", 5);
            goals.put("calories_target", 350);
            goals.put("active_target", 60);
            goals.put("sleep_target", 8);
        }
    }

    public static class Reminder {
        public final int id;
        public String watchId, repeat, time, type, text, detail, status;

        Reminder(int id) {
            this.id = id;
        }
    }

    public static class Watch {
        public final String watchId;
        /** userId of the account it is bound to, null when free. */
        public String ownerUserId;
        public String watchType = "";
        public String bindDate = "";
        public String firmwareVersion = "";

        Watch(String watchId) {
            this.watchId = watchId;
        }
    }

    public static class SportRecord {
        public String watchId;
        public long timestamp;
        public int steps, cal, duration, energy;
    }

    public static class SleepRecord {
        public int id;
        public String watchId;
        public int type;
        public long timestamp;
    }

    public static class HeartRecord {
        public String watchId;
        public long timestamp;
        public int value;
    }

    private final Map<String, Account> accountsByEmail = new LinkedHashMap<>();
    private final Map<String, Watch> watches = new LinkedHashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    private String latestFirmwareVersion = "";
    private String latestFirmwareUrl = "";
    private String appVersion = "";
    private String appUrl = "";
    private int nextAccount = 1;
    private int nextReminderId = 1;
    private int nextSleepId = 1;
    private HttpServer server;

    public CloudServer() {
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port). */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Not synchronized: HttpServer.stop waits for a request that may be waiting for this lock. */
    public void stop() {
        HttpServer s;
        synchronized (this) {
            s = server;
            server = null;
        }
        if (s != null) {
            s.stop(0);
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to put in ConstantURL.HOST, e.g. http://127.0.0.1:8080 */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized Account addAccount(String email, String password) {
        int n = nextAccount++;
        Account account = new Account(String.valueOf(n), String.valueOf(10000 + n), email, password);
        accountsByEmail.put(email, account);
        return account;
    }

    /** Publishes the latest watch firmware and the address it is downloaded from. */
    public synchronized void setLatestFirmwareVersion(String version, String downloadUrl) {
        latestFirmwareVersion = version;
        latestFirmwareUrl = downloadUrl;
    }

    /** Publishes the latest app version and the address it is downloaded from. */
    public synchronized void setAppVersion(String version, String downloadUrl) {
        appVersion = version;
        appUrl = downloadUrl;
    }

    public synchronized Account getAccount(String email) {
        return accountsByEmail.get(email);
    }

    public synchronized Account getAccountByUserId(String userId) {
        for (Account a : accountsByEmail.values()) {
            if (a.userId.equals(userId)) {
                return a;
            }
        }
        return null;
    }

    /** All watches the cloud has heard of, by watch id (bound or not). */
    public synchronized Map<String, Watch> getWatches() {
        return new LinkedHashMap<>(watches);
    }

    /** The id of the watch bound to this account, or null. */
    public synchronized String getBoundWatchId(String userId) {
        for (Watch w : watches.values()) {
            if (userId.equals(w.ownerUserId)) {
                return w.watchId;
            }
        }
        return null;
    }

    /** E-mails that asked for a new password. */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = readBody(ex.getRequestBody());
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if (!body.trim().startsWith("{")) {
            parseForm(body, p);
        }
        String answer;
        switch (path) {
            case "/sport/api/login": answer = login(p); break;
            case "/sport/api/forgot_passwd": answer = forgotPassword(p); break;
            case "/sport/api/set_user_info": answer = setUserInfo(p); break;
            case "/sport/api/get_sport_total": answer = sportTotal(p); break;
            case "/selnorex/api/sleep/total": answer = sleepTotal(p); break;
            case "/selnorex/api/sleep/record": answer = sleepRecord(p); break;
            case "/selnorex/api/heartrate/getHeartRecord": answer = heartRecord(p); break;
            case "/selnorex/api/comm/api/sportdataupload": answer = uploadSport(p); break;
            case "/selnorex/api/sleep/record/upload": answer = uploadSleep(p); break;
            case "/selnorex/api/heartrate/uploadHeartRecord": answer = uploadHeart(p); break;
            case "/sport/api/set_stay_remind": answer = setStayRemind(p); break;
            case "/sport/api/get_stay_remind": answer = getStayRemind(p); break;
            case "/sport/api/get_binddevices": answer = bindCheck(p); break;
            case "/sport/api/device_bind": answer = bind(p); break;
            case "/sport/api/device_unbind": answer = unbind(p); break;
            case "/sport/api/add_remind_info": answer = addRemind(p); break;
            case "/sport/api/delete_remind_info": answer = deleteRemind(p); break;
            case "/sport/api/modify_remind_status": answer = modifyRemind(p); break;
            case "/sport/api/get_remind_info": answer = getRemind(p); break;
            case "/common/api/check_version": answer = checkVersion(p); break;
            case "/common/api/get_firmware_info":
                answer = ok("{\"version\":" + q(latestFirmwareVersion) + "}");
                break;
            case "/sport/api/set_device_version": answer = setDeviceVersion(p); break;
            case "/sport/api/get_device_version": answer = getDeviceVersion(p); break;
            case "/sport/api/set_sleep_remind": answer = setSleepRemind(p); break;
            case "/sport/api/get_sleep_remind": answer = getSleepRemind(p); break;
            case "/sport/api/set_notify_info": answer = setNotify(p); break;
            case "/sport/api/get_notify_info": answer = getNotify(p); break;
            case "/sport/api/get_sync_switch": answer = getSyncSwitch(p); break;
            case "/api/personconfig/uploadPersonConfig": answer = heartRateConfig(body); break;
            default:
                if (path.startsWith("/selnorex/api/sport-info/target/set/")) {
                    answer = setGoals(lastSegment(path), p);
                } else if (path.startsWith("/selnorex/api/sport-info/target/")) {
                    answer = getGoals(lastSegment(path));
                } else if (path.startsWith("/selnorex/api/sleep/target/")) {
                    answer = setSleepGoal(lastSegment(path), p);
                } else if (path.startsWith("/selnorex/api/token/refresh/")) {
                    answer = refreshToken(lastSegment(path), p);
                } else {
                    answer = null;
                }
        }
        byte[] out = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json;charset=utf-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---------------------------------------------------------------- account and profile

    private String login(Map<String, String> p) {
        Account a = accountsByEmail.get(p.getOrDefault("account", ""));
        if (a == null || !a.password.equals(p.get("password"))) {
            return error(WRONG_PASSWORD, "wrong account or password");
        }
        String watchId = getBoundWatchId(a.userId);
        return ok("{\"id\":" + q(a.id) + ",\"userId\":" + q(a.userId) + ",\"password\":" + q(a.password)
                + ",\"nickName\":" + q(a.nickName) + ",\"mail\":" + q(a.email) + ",\"userName\":" + q(a.userName)
                + ",\"birthDate\":" + q(a.birthDate) + ",\"gender\":" + q(a.gender)
                + ",\"isBind\":" + q(watchId == null ? "0" : "1") + ",\"watchId\":" + q(watchId == null ? "" : watchId)
                + ",\"height\":" + q(a.height) + ",\"weight\":" + q(a.weight) + ",\"imgUrl\":" + q(a.imgUrl)
                + ",\"countryId\":" + a.countryId + ",\"heightUnit\":" + q(a.heightUnit)
                + ",\"weightUnit\":" + q(a.weightUnit) + "}");
    }

    private String forgotPassword(Map<String, String> p) {
        String email = p.getOrDefault("email", "");
        if (!accountsByEmail.containsKey(email)) {
            return error(NO_SUCH_ACCOUNT, "no such account");
        }
        passwordResets.add(email);
        return ok("\"\"");
    }

    private String refreshToken(String userId, Map<String, String> p) {
        Account a = getAccountByUserId(userId);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        if (!a.password.equals(p.get("applyCode"))) {
            return error(WRONG_PASSWORD, "wrong password");
        }
        a.token = UUID.randomUUID().toString().replace("-", "");
        return ok(q(a.token));
    }

    /** userInfo={...}: units are stored as sent, in the code login returns ("0" metric, "1" imperial). */
    private String setUserInfo(Map<String, String> p) {
        Map<String, Object> info = asObject(Json.parse(p.getOrDefault("userInfo", "{}")));
        Account a = getAccountByUserId(str(info.get("userId")));
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        if (info.containsKey("userName")) a.userName = str(info.get("userName"));
        if (info.containsKey("nickName")) a.nickName = str(info.get("nickName"));
        if (info.containsKey("gender")) a.gender = str(info.get("gender"));
        if (info.containsKey("imgUrl")) a.imgUrl = str(info.get("imgUrl"));
        if (info.containsKey("height")) a.height = str(info.get("height"));
        if (info.containsKey("weight")) a.weight = str(info.get("weight"));
        if (info.containsKey("heightUnit")) a.heightUnit = str(info.get("heightUnit"));
        if (info.containsKey("weightUnit")) a.weightUnit = str(info.get("weightUnit"));
        if (info.containsKey("countryCode")) a.countryId = toInt(info.get("countryCode"), a.countryId);
        if (info.containsKey("birthDay")) {
            String[] ymd = str(info.get("birthDay")).split("-");
            try {
                a.birthDate = String.format("%04d-%02d-%02d", Integer.parseInt(ymd[0].trim()),
                        Integer.parseInt(ymd[1].trim()), Integer.parseInt(ymd[2].trim()));
            } catch (RuntimeException e) {
                return error(FAIL, "bad birthDay");
            }
        }
        return ok("\"\"");
    }

    // ---------------------------------------------------------------- goals

    private String getGoals(String userId) {
        Account a = getAccountByUserId(userId);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<String, Integer> e : a.goals.entrySet()) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"property\":").append(q(e.getKey()))
                    .append(",\"value\":").append(e.getValue()).append("}");
        }
        return ok(sb.append("]").toString());
    }

    private String setGoals(String userId, Map<String, String> p) {
        Account a = getAccountByUserId(userId);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        String[][] names = {{"stepsTarget", "steps_target"}, {"distanceTarget", "distance_target"},
                {"caloriesTarget", "calories_target"}, {"activeTimeTarget", "active_target"},
                {"sleepTarget", "sleep_target"}};
        for (String[] n : names) {
            if (p.containsKey(n[0])) {
                a.goals.put(n[1], toInt(p.get(n[0]), a.goals.get(n[1])));
            }
        }
        return ok("\"\"");
    }

    private String setSleepGoal(String userId, Map<String, String> p) {
        Account a = getAccountByUserId(userId);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        a.goals.put("sleep_target", toInt(p.get("target"), a.goals.get("sleep_target")));
        return ok("\"\"");
    }

    // ---------------------------------------------------------------- switches and settings

    private String setSleepRemind(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        a.sleepStartTime = p.getOrDefault("startTime", a.sleepStartTime);
        a.sleepEndTime = p.getOrDefault("endTime", a.sleepEndTime);
        a.sleepStatus = p.getOrDefault("status", a.sleepStatus);
        return ok("\"\"");
    }

    private String getSleepRemind(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        return ok("{\"startTime\":" + q(a.sleepStartTime) + ",\"endTime\":" + q(a.sleepEndTime)
                + ",\"status\":" + q(a.sleepStatus) + "}");
    }

    private String setStayRemind(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        a.stayStatus = toInt(p.get("status"), a.stayStatus);
        a.stayInterval = toInt(p.get("interval"), a.stayInterval);
        a.stayStartTime = p.getOrDefault("startTime", a.stayStartTime);
        a.stayEndTime = p.getOrDefault("endTime", a.stayEndTime);
        a.stayRepeat = p.getOrDefault("repeat", a.stayRepeat);
        return ok("\"\"");
    }

    private String getStayRemind(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        return ok("{\"status\":" + a.stayStatus + ",\"interval\":" + a.stayInterval + ",\"startTime\":"
                + q(a.stayStartTime) + ",\"endTime\":" + q(a.stayEndTime) + ",\"repeat\":" + q(a.stayRepeat) + "}");
    }

    private String setNotify(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        a.notifyStatus = p.getOrDefault("status", "");
        return ok("\"\"");
    }

    private String getNotify(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        return ok("{\"status\":" + q(a.notifyStatus) + "}");
    }

    private String getSyncSwitch(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        return ok("{\"status\":" + q(a.syncStatus) + "}");
    }

    /** JSON body {"personId":<userId>,"deviceId":..,"autoTrackOff":..,...}. */
    private String heartRateConfig(String body) {
        Map<String, Object> cfg = asObject(Json.parse(body));
        Account a = getAccountByUserId(str(cfg.get("personId")));
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        a.heartRateConfig.clear();
        a.heartRateConfig.putAll(cfg);
        return ok("\"\"");
    }

    // ---------------------------------------------------------------- reminders

    private String addRemind(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        Reminder r = findReminder(a, toInt(p.get("id"), 0));
        if (r == null) {
            r = new Reminder(nextReminderId++);
            a.reminders.add(r);
        }
        r.watchId = p.getOrDefault("watchId", "");
        r.repeat = p.getOrDefault("repeat", "0000000");
        r.time = p.getOrDefault("time", "12:00");
        r.type = p.getOrDefault("type", "00000000");
        r.text = p.getOrDefault("text", "");
        r.detail = p.getOrDefault("detail", "");
        r.status = p.getOrDefault("status", "1");
        return ok("{\"id\":" + q(String.valueOf(r.id)) + "}");
    }

    /** id=[{"id":"5"},...]; answers "0" once none of them is left. */
    private String deleteRemind(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        for (Object o : asList(Json.parse(p.getOrDefault("id", "[]")))) {
            Reminder r = findReminder(a, toInt(asObject(o).get("id"), 0));
            a.reminders.remove(r);
        }
        return ok("\"\"");
    }

    private String modifyRemind(Map<String, String> p) {
        int id = toInt(p.get("id"), 0);
        for (Account a : accountsByEmail.values()) {
            Reminder r = findReminder(a, id);
            if (r != null) {
                r.status = p.getOrDefault("status", r.status);
                return ok("\"\"");
            }
        }
        return error(FAIL, "no such reminder");
    }

    private String getRemind(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        StringBuilder sb = new StringBuilder("[");
        for (Reminder r : a.reminders) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(q(String.valueOf(r.id)))
                    .append(",\"repeat\":").append(q(r.repeat)).append(",\"time\":").append(q(r.time))
                    .append(",\"type\":").append(q(r.type)).append(",\"text\":").append(q(r.text))
                    .append(",\"detail\":").append(q(r.detail)).append(",\"status\":").append(q(r.status)).append("}");
        }
        return ok(sb.append("]").toString());
    }

    private static Reminder findReminder(Account a, int id) {
        for (Reminder r : a.reminders) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- watches and versions

    private String bindCheck(Map<String, String> p) {
        Watch w = watches.get(p.getOrDefault("watchId", ""));
        if (w == null || w.ownerUserId == null) {
            return error(WATCH_FREE, "watch not bound");
        }
        return ok("{\"mail\":" + q(getAccountByUserId(w.ownerUserId).email) + "}");
    }

    private String bind(Map<String, String> p) {
        Account a = user(p);
        String watchId = p.getOrDefault("watchId", "");
        if (a == null || watchId.isEmpty()) {
            return error(FAIL, "unknown user or watch");
        }
        Watch w = watches.computeIfAbsent(watchId, Watch::new);
        if (w.ownerUserId != null && !w.ownerUserId.equals(a.userId)) {
            return error(BOUND_TO_OTHER, "watch bound to another account",
                    "{\"mail\":" + q(getAccountByUserId(w.ownerUserId).email) + "}");
        }
        String type = p.getOrDefault("watchType", "");
        for (Watch other : watches.values()) {
            if (other != w && a.userId.equals(other.ownerUserId) && other.watchType.equals(type)) {
                return error(SAME_TYPE_BOUND, "a watch of this type is already bound");
            }
        }
        w.ownerUserId = a.userId;
        w.watchType = type;
        w.bindDate = p.getOrDefault("watchTime", "");
        return ok("\"\"");
    }

    private String unbind(Map<String, String> p) {
        Watch w = watches.get(p.getOrDefault("watchId", ""));
        if (w == null || w.ownerUserId == null || !w.ownerUserId.equals(p.get("userId"))) {
            return error(UNBIND_REFUSED, "watch not bound to this account");
        }
        w.ownerUserId = null;
        return ok("\"\"");
    }

    private String setDeviceVersion(Map<String, String> p) {
        String watchId = p.getOrDefault("watchId", "");
        if (watchId.isEmpty()) {
            return error(FAIL, "no watch id");
        }
        watches.computeIfAbsent(watchId, Watch::new).firmwareVersion = p.getOrDefault("firmwareVersion", "");
        return ok("\"\"");
    }

    private String getDeviceVersion(Map<String, String> p) {
        Watch w = watches.get(p.getOrDefault("watchId", ""));
        return ok("{\"firmwareVersion\":" + q(w == null ? "" : w.firmwareVersion) + "}");
    }

    /** With deviceName: the watch firmware check; without: the app check. */
    private String checkVersion(Map<String, String> p) {
        boolean firmware = p.containsKey("deviceName");
        return ok("{\"devicename\":" + q(firmware ? p.get("deviceName") : "")
                + ",\"version\":" + q(firmware ? latestFirmwareVersion : appVersion)
                + ",\"updateurl\":" + q(firmware ? latestFirmwareUrl : appUrl)
                + ",\"updatetype\":\"0\",\"devicetype\":" + q(firmware ? "W03B" : "app")
                + ",\"fileCRCSize\":\"0\"}");
    }

    // ---------------------------------------------------------------- uploads

    private String uploadSport(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        for (Object o : asList(Json.parse(p.getOrDefault("data", "[]")))) {
            Map<String, Object> m = asObject(o);
            SportRecord r = new SportRecord();
            r.watchId = p.getOrDefault("watchId", "");
            r.timestamp = toLong(m.get("timestamp"));
            r.steps = toInt(m.get("steps"), 0);
            r.cal = toInt(m.get("cal"), 0);
            r.duration = toInt(m.get("duration"), 0);
            r.energy = toInt(m.get("energy"), 0);
            a.sportRecords.removeIf(old -> old.timestamp == r.timestamp);
            a.sportRecords.add(r);
        }
        a.sportRecords.sort(Comparator.comparingLong(r -> r.timestamp));
        return ok("\"\"");
    }

    private String uploadSleep(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        for (Object o : asList(Json.parse(p.getOrDefault("data", "[]")))) {
            Map<String, Object> m = asObject(o);
            SleepRecord r = new SleepRecord();
            r.watchId = p.getOrDefault("watchId", "");
            r.type = toInt(m.get("type"), 0);
            r.timestamp = toLong(m.get("timestamp"));
            if (a.sleepRecords.stream().noneMatch(old -> old.timestamp == r.timestamp && old.type == r.type)) {
                r.id = nextSleepId++;
                a.sleepRecords.add(r);
            }
        }
        a.sleepRecords.sort(Comparator.comparingLong(r -> r.timestamp));
        return ok("\"\"");
    }

    private String uploadHeart(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        for (Object o : asList(Json.parse(p.getOrDefault("data", "[]")))) {
            Map<String, Object> m = asObject(o);
            HeartRecord r = new HeartRecord();
            r.watchId = p.getOrDefault("watchId", "");
            r.timestamp = toLong(m.get("timestamp"));
            r.value = toInt(m.get("value"), 0);
            a.heartRecords.removeIf(old -> old.timestamp == r.timestamp);
            a.heartRecords.add(r);
        }
        a.heartRecords.sort(Comparator.comparingLong(r -> r.timestamp));
        return ok("\"\"");
    }

    // ---------------------------------------------------------------- queries from the records

    /** queryType 1: one entry per day with records; queryType 2: one per hour, plus servertime. */
    private String sportTotal(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        long start = time(p, "startTime", "startDate");
        long end = time(p, "endTime", "endDate");
        boolean hourly = "2".equals(p.get("queryType"));
        SimpleDateFormat key = new SimpleDateFormat(hourly ? "yyyyMMddHH" : "yyyyMMdd");
        Map<String, int[]> sums = new TreeMap<>(); // steps, cal, duration
        for (SportRecord r : a.sportRecords) {
            if (r.timestamp * 1000L >= start && r.timestamp * 1000L <= end) {
                int[] s = sums.computeIfAbsent(key.format(new Date(r.timestamp * 1000L)), k -> new int[3]);
                s[0] += r.steps;
                s[1] += r.cal;
                s[2] += r.duration;
            }
        }
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<String, int[]> e : sums.entrySet()) {
            int[] s = e.getValue();
            sb.append(sb.length() > 1 ? "," : "").append("{").append(hourly ? "\"hours\":" : "\"days\":")
                    .append(q(e.getKey())).append(",\"steps\":").append(s[0]).append(",\"cal\":").append(s[1])
                    .append(",\"dist\":").append((int) (s[0] * stepLengthCm(a) / 100.0));
            if (!hourly) {
                sb.append(",\"sportDuration\":").append(s[2]);
            }
            sb.append("}");
        }
        sb.append("]");
        if (hourly) {
            return envelope(OK, "ok", sb.toString(), ",\"servertime\":" + System.currentTimeMillis() / 1000L);
        }
        return ok(sb.toString());
    }

    /** Step length in cm as the app computes it from height and sex. */
    private static double stepLengthCm(Account a) {
        boolean male = "0".equals(a.gender);
        try {
            double h = Double.parseDouble(a.height);
            if ("1".equals(a.heightUnit)) {
                h = h * 2.54;
            }
            return h * (male ? 0.415 : 0.413);
        } catch (NumberFormatException e) {
            return male ? 70.55 : 66.08;
        }
    }

    /**
     * Sessions of the account's sleep records: a 16 opens one, a 17 closes it; records outside a
     * 16..17 pair open one of their own. Sorted by time.
     */
    private static List<List<SleepRecord>> sessions(Account a) {
        List<List<SleepRecord>> all = new ArrayList<>();
        List<SleepRecord> cur = null;
        for (SleepRecord r : a.sleepRecords) {
            if (r.type == 16 || cur == null) {
                cur = new ArrayList<>();
                all.add(cur);
            }
            cur.add(r);
            if (r.type == 17) {
                cur = null;
            }
        }
        return all;
    }

    /** Seconds of deep, light and awake sleep, and the whole span, as the app reads them. */
    private static long[] durations(List<SleepRecord> s) {
        long[] d = new long[4]; // deep, light, awake, total
        for (int i = 0; i + 1 < s.size(); i++) {
            long span = s.get(i + 1).timestamp - s.get(i).timestamp;
            int type = s.get(i).type;
            if (type == 0) {
                d[0] += span;
            } else if (type == 1) {
                d[1] += span;
            } else if (type == 2 || type == 3 || type == 16) {
                d[2] += span;
            }
        }
        d[3] = s.get(s.size() - 1).timestamp - s.get(0).timestamp;
        return d;
    }

    /** Sessions starting in [startDate, endDate) with their records; durations in minutes. */
    private String sleepRecord(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        long start = time(p, "startDate", "startTime");
        long end = time(p, "endDate", "endTime");
        StringBuilder sb = new StringBuilder("[");
        for (List<SleepRecord> s : sessions(a)) {
            long first = s.get(0).timestamp * 1000L;
            if (first < start || first >= end) {
                continue;
            }
            long[] d = durations(s);
            sb.append(sb.length() > 1 ? "," : "").append("{\"details\":[");
            for (int i = 0; i < s.size(); i++) {
                SleepRecord r = s.get(i);
                sb.append(i > 0 ? "," : "").append("{\"id\":").append(r.id).append(",\"status\":").append(r.type)
                        .append(",\"startTime\":").append(r.timestamp * 1000L).append("}");
            }
            sb.append("],\"lightDuration\":").append(d[1] / 60).append(",\"deepDuration\":").append(d[0] / 60)
                    .append(",\"totalDuration\":").append(d[3] / 60).append("}");
        }
        return ok(sb.append("]").toString());
    }

    /**
     * The window is cut into 24 h slices from its start; each slice with sessions starting in it
     * gives one entry, named by the local date at the slice's middle. Durations in hours.
     */
    private String sleepTotal(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        long start = time(p, "startDate", "startTime");
        long end = time(p, "endDate", "endTime");
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        Map<Long, long[]> slices = new TreeMap<>();
        for (List<SleepRecord> s : sessions(a)) {
            long first = s.get(0).timestamp * 1000L;
            if (first < start || first >= end) {
                continue;
            }
            long[] d = durations(s);
            long[] sum = slices.computeIfAbsent((first - start) / 86400000L, k -> new long[4]);
            for (int i = 0; i < 4; i++) {
                sum[i] += d[i];
            }
        }
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<Long, long[]> e : slices.entrySet()) {
            long[] d = e.getValue();
            sb.append(sb.length() > 1 ? "," : "").append("{\"days\":")
                    .append(q(day.format(new Date(start + e.getKey() * 86400000L + 43200000L))))
                    .append(",\"sleepDuration\":").append(hours(d[0] + d[1]))
                    .append(",\"awakeDuration\":").append(hours(d[2]))
                    .append(",\"lightDuration\":").append(hours(d[1]))
                    .append(",\"deepDuration\":").append(hours(d[0])).append("}");
        }
        return ok(sb.append("]").toString());
    }

    private static String hours(long seconds) {
        return String.valueOf(Math.round(seconds / 36.0) / 100.0);
    }

    /** One entry per heart-rate record in the window (min = max = avg = the value). */
    private String heartRecord(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return error(FAIL, "unknown user");
        }
        long start = time(p, "startTime", "startDate");
        long end = time(p, "endTime", "endDate");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder("[");
        for (HeartRecord r : a.heartRecords) {
            if (r.timestamp * 1000L >= start && r.timestamp * 1000L <= end) {
                String t = q(f.format(new Date(r.timestamp * 1000L)));
                sb.append(sb.length() > 1 ? "," : "").append("{\"heartMin\":").append(r.value)
                        .append(",\"heartMax\":").append(r.value).append(",\"heartAvg\":").append(r.value)
                        .append(",\"startTime\":").append(t).append(",\"endTime\":").append(t).append("}");
            }
        }
        return ok(sb.append("]").toString());
    }

    // ---------------------------------------------------------------- helpers

    /** The account named by userId (or personId), else the owner of watchId (or deviceId). */
    private Account user(Map<String, String> p) {
        String uid = p.containsKey("userId") ? p.get("userId") : p.get("personId");
        if (uid != null && !uid.isEmpty()) {
            return getAccountByUserId(uid);
        }
        Watch w = watches.get(p.containsKey("watchId") ? p.get("watchId") : p.getOrDefault("deviceId", ""));
        return w == null || w.ownerUserId == null ? null : getAccountByUserId(w.ownerUserId);
    }

    /** Epoch ms from a value of digits (ms) or "yyyy-MM-dd HH:mm:ss" in the default zone. */
    private static long time(Map<String, String> p, String name, String otherName) {
        String v = (p.containsKey(name) ? p.get(name) : p.getOrDefault(otherName, "")).trim();
        if (v.matches("\\d+")) {
            return Long.parseLong(v);
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String ok(String data) {
        return envelope(OK, "ok", data, "");
    }

    private static String error(String code, String message) {
        return envelope(code, message, "\"\"", "");
    }

    private static String error(String code, String message, String data) {
        return envelope(code, message, data, "");
    }

    private static String envelope(String result, String message, String data, String extra) {
        return "{\"result\":" + q(result) + ",\"message\":" + q(message) + ",\"data\":" + data + extra + "}";
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** k=v&k=v, each value URL-decoded (a raw value that is not valid encoding is kept as sent). */
    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String str(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return o == null ? "" : String.valueOf(o);
    }

    private static int toInt(Object o, int dflt) {
        try {
            return (int) Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static long toLong(Object o) {
        try {
            return (long) Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** Minimal JSON reader: objects to LinkedHashMap, arrays to ArrayList, numbers to Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            try {
                return new Json(text).value();
            } catch (RuntimeException e) {
                return null;
            }
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    skip();
                    String k = string();
                    skip();
                    i++; // ':'
                    m.put(k, value());
                    skip();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                return string();
            }
            int from = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(from, i);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return Double.valueOf(word);
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++; // opening quote
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }

    /** java stubs.cloud.CloudServer <port> <email> <password> */
    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer();
        if (args.length >= 3) {
            cloud.addAccount(args[1], args[2]);
        }
        cloud.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(cloud.getUrl());
    }
}
