/*
 * Turns a server reply into a status code and stores what the reply carries. commonParse takes a
 * transport status, the raw body and a business code. It parses only when the status is 0, keeps
 * the JSON envelope's result and message in public fields, and lets the business code choose where
 * the payload goes: the shared "setting" preferences, the reminder table, or the static cloud goal
 * fields of PublicData. Two private helpers support it: parseNumber reads numeric profile strings,
 * and ConverCloudReminerToLocal maps a reminder type code to a local one.
 */
package cn.selnorex.pedometer.service;

import android.content.Context;
import android.util.Log;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.PublicData;

import cn.selnorex.pedometer.model.RemindNotesData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResDataService {

	public final String TAG = "HttpResDataService";
	private Context context;

	/**
	 * These are overwritten only when a body passes the key check and holds result and message.
	 * Otherwise they keep the previous call's values, so read them right after the call that
	 * filled them.
	 */
	public String resultCode = "", message = "";

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public HttpResDataService() {

	}

	/**
	 * Every branch that writes preferences or the database needs this context. The no-argument
	 * constructor leaves it null, so that instance suits only calls that end before any such
	 * write.
	 */
	public HttpResDataService(Context context) {
		this.context = context;
	}

	// 0-success,1-failed,2-bad respond body,3-json exception,90000+id-reminder added
	public int commonParse(int respondStatus, String respondBody, String busi) {
		// A non-zero respondStatus skips all parsing and is returned as it came in. Besides the
		// codes listed above, the method can return 7782, 7795, 7784 and 7789 for the matching
		// error results and business codes. respondBody must be non-null when respondStatus is 0.
		try {
			Log.d(TAG, ">>>>>respondStatus:" + respondStatus);
			Log.d(TAG, ">>>>>respondBody length:" + (respondBody == null ? 0 : respondBody.length()));
			if (respondStatus == 0) {
				// A substring check for the three envelope keys. A body lacking any of them
				// returns 2 without being parsed as JSON.
				if (respondBody.indexOf("\"result\"") != -1 && respondBody.indexOf("\"message\"") != -1 && respondBody.indexOf("\"data\"") != -1) {
					JSONObject jsonObj = new JSONObject(respondBody);
					// getString throws JSONException when a key is missing. In every branch, such
					// a throw ends in the catch that returns 3, and any preferences already
					// written stay written.
					final String result = jsonObj.getString("result");
					resultCode = result;
					message = jsonObj.getString("message");
					Log.i(TAG, ">>>>>resultCode:" + resultCode);
					Log.i(TAG, ">>>>>message:" + message);
					Log.i(TAG, ">>>>>busi:" + busi);
					if ("0".equals(result)) {
						if ("1".equals(busi)) {
							respondStatus = 0;
							String data = jsonObj.getString("data");
							Log.i(TAG, ">>data:" + data);
							JSONObject json = new JSONObject(data);
							String id = json.getString("id");
							String userId = json.getString("userId");
							// Stores both ids, then resets the stored major and minor version to
							// 0.
							ConfigHelper.setCommonSharePref(context, "setting", "CURRENT_USERID_ITEM", userId);
							ConfigHelper.setSharePref(context, "setting", "CURRENT_REGID_ITEM", id);
							ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MAJOR_ITEM", 0);
							ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MINOR_ITEM", 0);
						} else if ("2".equals(busi)) {// getuserinfo
							respondStatus = 0;
							String data = jsonObj.getString("data");
							JSONObject json = new JSONObject(data);
							String id = json.getString("id");
							String userId = json.getString("userId");
							String password = json.getString("password");
							String nickName = json.getString("nickName");
							String mail = json.getString("mail");
							String userName = json.getString("userName");
							String birthDate = json.getString("birthDate");
							String gender = json.getString("gender");
							String isBind = json.getString("isBind");
							String watchId = json.getString("watchId");
							String height = json.getString("height");
							String weight = json.getString("weight");
							String imgUrl = json.getString("imgUrl");
							// getInt accepts a JSON number or a numeric string; anything else
							// throws, and the method returns 3.
							int countryCode = json.getInt("countryId");
							
							
							// Both units default to "1" when the server omits them or sends null.
							String heightUnit = "1";
							String weightUnit = "1";            

							// server unit "0" is stored locally as "1", anything else as "0"
							if (!json.isNull("heightUnit")) {
								if ("0".equals(json.getString("heightUnit"))) {
									heightUnit = "1";
								} else {
									heightUnit = "0";
								}

							}
							if (!json.isNull("weightUnit")) {
								if ("0".equals(json.getString("weightUnit"))) {
									weightUnit = "1";
								} else {
									weightUnit = "0";
								}

							}

							Log.d(TAG, "id:" + id);
							Log.d(TAG, "userId:" + userId);
							Log.d(TAG, "mail:" + mail);
							Log.d(TAG, "nickName:" + nickName);
							Log.d(TAG, "userName:" + userName);
							Log.d(TAG, "gender:" + gender);
							Log.d(TAG, "height:" + Math.round(parseNumber(height)));
							Log.d(TAG, "weight:" + Math.round(parseNumber(weight)));
							Log.d(TAG, "birthDate:" + birthDate);
							Log.d(TAG, "heightUnit[0-ft.in,1-cm]:" + heightUnit);
							Log.d(TAG, "weightUnit[0-lbs,1-kg]:" + weightUnit);
							Log.d(TAG, "countrycode:" + countryCode+"  imgURL :"+imgUrl);
							boolean sex = false;
							if ("0".equals(gender))// 0-male,1-female
								sex = true;

							ConfigHelper.setCommonSharePref(context, "setting", "CURRENT_USERID_ITEM", userId);
							ConfigHelper.setSharePref(context, "setting", "CURRENT_REGID_ITEM", id);
							ConfigHelper.setSharePref(context, "setting", "CURRENT_EMAIL_ITEM", mail);
							ConfigHelper.setSharePref(context, "setting", "CURRENT_EMAIL_ITEM1", mail);
							ConfigHelper.setSharePref(context, "setting", "CURRENT_NAME_ITEM", userName);
							ConfigHelper.setSharePref(context, "setting", "current_password_item_key", password);
							ConfigHelper.setSharePref(context, "setting", "SEX_ITEM", sex);
							ConfigHelper.setSharePref(context, "setting", "YEAR_ITEM", CommonUtil.getIntYear(birthDate));
							ConfigHelper.setSharePref(context, "setting", "MONTH_ITEM", CommonUtil.getIntMonth(birthDate));
							ConfigHelper.setSharePref(context, "setting", "DAY_ITEM", CommonUtil.getIntDay(birthDate));
							// Stored rounded to whole numbers, so "170.6" stores 171; the raw
							// strings go to info_height and info_weight unchanged.
							ConfigHelper.setSharePref(context, "setting", "HEIGHT_ITEM", Math.round(parseNumber(height)));
							ConfigHelper.setSharePref(context, "setting", "WEIGHT_ITEM", Math.round(parseNumber(weight)));
							ConfigHelper.setSharePref(context, "setting", "info_height", height);
							ConfigHelper.setSharePref(context, "setting", "info_weight", weight);
							ConfigHelper.setSharePref(context, "setting", "heightunit", heightUnit);
							ConfigHelper.setSharePref(context, "setting", "weightunit", weightUnit);
							ConfigHelper.setSharePref(context, "setting", "country_code_key", countryCode);
							Log.d(TAG, "Imgurl :" + imgUrl);
							ConfigHelper.setSharePref(context, "setting", "img_face_key", imgUrl);
							Log.d(TAG, "Imgurl... :" + imgUrl);
							ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MAJOR_ITEM", 0);
							ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MINOR_ITEM", 0);

							// The old bound id is read before it is overwritten, so it can be
							// compared with the new watchId.
							if ("1".equals(isBind)) {
								String Sn = (String) ConfigHelper.getSharePref(context, "setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
								ConfigHelper.setSharePref(context, "setting", PublicData.CURRENT_BIND_ID_ITEM, watchId);
								Log.e(TAG, "==>>isBind: " + isBind + ", watchId: " + watchId + ", Sn: " + Sn);
								if (!Sn.equals(watchId)) { // 绑定的设备变了，要清除之前的mac地址
									ConfigHelper.setSharePref(context, "setting", "MAC_KEY", "");
								}

							} else {
								Log.e(TAG, "==>>isBind: " + isBind + ", watchId: " + watchId);
								// When not bound, both the bound id and the stored MAC are
								// cleared.
								ConfigHelper.setSharePref(context, "setting", PublicData.CURRENT_BIND_ID_ITEM, "");
								ConfigHelper.setSharePref(context, "setting", "MAC_KEY", "");
							}
							Log.d(TAG, ">>>>>userName:" + userName);
							Log.d(TAG, ">>>>>intyear:" + CommonUtil.getIntYear(birthDate));
							Log.d(TAG, ">>>>>intmonty:" + CommonUtil.getIntMonth(birthDate));
							Log.d(TAG, ">>>>>intday:" + CommonUtil.getIntDay(birthDate));
							Log.d(TAG, ">>>>>intheight:" + Math.round(parseNumber(height)));
							Log.d(TAG, ">>>>>intweight:" + Math.round(parseNumber(weight)));

						} else if ("3".equals(busi)) {
							respondStatus = 0;
						} else if ("4".equals(busi)) {
							respondStatus = 0;
						} else if ("5".equals(busi)) {
							respondStatus = 0;
						} else if ("6".equals(busi)) {// get goal

							respondStatus = 0;
							// getJSONArray throws if data is not an array. The entries are used
							// only when there are exactly five; any other count leaves the goals
							// as they were.
							JSONArray jarry = jsonObj.getJSONArray("data");
							if (jarry != null && jarry.length() == 5) {

								Log.i(TAG, ">>data:" + jarry.length());
								for (int i = 0; i < 5; i++) {
									JSONObject json = jarry.getJSONObject(i);
									// Entries are matched by property name, so their order does
									// not matter. An unknown property leaves its goal unchanged.
									if ("sleep_target".equals(json.getString("property"))) {
										PublicData.cloud_goal_sleep = json.getInt("value");
									} else if ("steps_target".equals(json.getString("property"))) {
										PublicData.cloud_goal_step = json.getInt("value");
									} else if ("distance_target".equals(json.getString("property"))) {
										PublicData.cloud_goal_dis = json.getInt("value");
									} else if ("active_target".equals(json.getString("property"))) {
										PublicData.cloud_goal_activity = json.getInt("value");
									} else if ("calories_target".equals(json.getString("property"))) {
										PublicData.cloud_goal_cal = json.getInt("value");
									}
									//同步目标从云端拿到的数据后,写入SP中
									ConfigHelper.setSharePref(context, "setting", "total_target_steps_key", PublicData.cloud_goal_step);
									ConfigHelper.setSharePref(context, "setting", "total_target_distance_key", PublicData.cloud_goal_dis);
									ConfigHelper.setSharePref(context, "setting", "total_target_calories_key", PublicData.cloud_goal_cal);
									ConfigHelper.setSharePref(context, "setting", "total_target_sleep_key", PublicData.cloud_goal_sleep);
									ConfigHelper.setSharePref(context, "setting", "total_target_active_minutes_key", PublicData.cloud_goal_activity);

								}

							}

						} else if ("7".equals(busi)) {
							respondStatus = 0;
						} else if ("8".equals(busi)) {// update access_token
							respondStatus = 0;
							String token = jsonObj.getString("data");
							// An empty token leaves the stored token untouched.
							if (token != null && !token.equals("")) {
								ConfigHelper.setSharePref(context, "setting", "access_token_key", token);
								Log.d(TAG, "token updated");
							}
						} else if ("9".equals(busi)) {// add reminder
							String data = jsonObj.getString("data");
							JSONObject json = new JSONObject(data);
							String id = json.getString("id");
							Log.d(TAG, "add reminds id is" + id);
							// This code is the only success case not reset to 0 below; the
							// reminder id is returned offset by 90000, so id "17" gives 90017. A
							// non-numeric id throws NumberFormatException, which this method does
							// not catch.
							respondStatus = Integer.parseInt(id) + 90000;
						} else if ("10".equals(busi)) {// get reminder data
							respondStatus = 0;
							DBService dbService = new DBService(context);
							// The local reminder table is cleared before the array is read. An
							// empty array therefore leaves it empty, and a missing data array
							// returns 3 with the table already cleared.
							dbService.deleteRemindNotesTableData();

							JSONArray jarry = jsonObj.getJSONArray("data");
							if (jarry != null && jarry.length() > 0) {
								for (int i = 0; i < jarry.length(); i++) {
									JSONObject json = jarry.getJSONObject(i);
									String id = json.getString("id");
									String repeat = json.getString("repeat");
									String time = json.getString("time");
									String type = json.getString("type");
									String text = json.getString("text");
									String status = json.getString("status");
									int hours = 12;
									int min = 0;
									// A time such as "07:30" gives 7 and 30. Anything that does
									// not split into exactly two parts keeps 12:00, and
									// non-numeric parts throw NumberFormatException.
									String[] tmp = time.split(":");
									if (tmp != null && tmp.length == 2) {
										hours = Integer.parseInt(tmp[0]);
										min = Integer.parseInt(tmp[1]);
									}
									Log.d(TAG, "reminds :id:" + id + " repeat:" + repeat + " time:" + time + " type :" + type + " text:" + text + "status" + status);
									// The repeat string is stored reversed, so "1100000" becomes
									// "0000011". Status "1" maps to 1 and any other value maps to
									// 0.
									RemindNotesData mRemindNotesData = new RemindNotesData(Integer.parseInt(id), ConverCloudReminerToLocal(type), text, hours, min, new StringBuffer(repeat).reverse().toString(), status.equals("1") ? 1 : 0);
									dbService.saveRemindNotesData(mRemindNotesData);
								}

							}

						} else if ("11".equals(busi)) {
						} else if ("12".equals(busi)) {
						} else if ("13".equals(busi)) {
							
							
							
						} else if ("14".equals(busi)) {
							
							respondStatus = 0;
							// Only height and weight are stored, and they are truncated rather
							// than rounded, so "170.6" gives 170. The other fields read here must
							// still be present, or the method returns 3.
							String data = jsonObj.getString("data");
							JSONObject json = new JSONObject(data);
							Log.d(TAG, "data=" + data);
							String userName = json.getString("userName");
							String gender = json.getString("gender");
							String height = json.getString("height");
							String heightUnit = json.getString("heightUnit");
							String weight = json.getString("weight");
							String weightUnit = json.getString("weightUnit");
							String email = json.getString("email");
							String birthDate = json.getString("birthDate");
							
							int h = (int) parseNumber(height);
							int w = (int) parseNumber(weight);
							
							Log.d(TAG, "h=" + h);
							Log.d(TAG, "w=" + w);
							ConfigHelper.setSharePref(context, "setting", "HEIGHT_ITEM", h);
							ConfigHelper.setSharePref(context, "setting", "WEIGHT_ITEM", w);
							

						} else if ("20".equals(busi)) {// get Fireware version

							respondStatus = 0;
							String data = jsonObj.getString("data");
							JSONObject json = new JSONObject(data);
							String firmWareVer = json.getString("firmwareVersion");
							if (firmWareVer != null && firmWareVer.length() > 1) {
								Log.d(TAG, "get fireware ver is " + firmWareVer);
								int serverFWMainVer, serverFWsubVer;
								// Splits on a literal dot, so "2.15" stores 2 and 15, while "2.x"
								// stores 0 and 0. A one-character string, or one without a dot,
								// leaves the stored version as it was.
								String[] verlist = firmWareVer.split("\\.");
								if (verlist != null && verlist.length > 1) {
									try {
										serverFWMainVer = Integer.parseInt(verlist[0].trim());
										serverFWsubVer = Integer.parseInt(verlist[1].trim());
									} catch (Exception e) {
										serverFWMainVer = 0;
										serverFWsubVer = 0;
									}
									ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MAJOR_ITEM", serverFWMainVer);
									ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MINOR_ITEM", serverFWsubVer);

								}

							}

						}

						// Every successful result except code 9 returns 0, including business
						// codes with no branch above.
						if (!"9".equals(busi)) {
							respondStatus = 0;
						}

					} else { // not sucess
						// Any non-zero result returns 1 unless one of the result and business code
						// pairs below matches.
						respondStatus = 1;
						if ("7782".equals(result) && "4".equals(busi)) {
							// For this pair, the data object's mail is saved before 7782 is
							// returned.
							String data = jsonObj.getString("data");
							JSONObject json = new JSONObject(data);
							String bind_email = json.getString("mail");
							respondStatus = 7782;
							ConfigHelper.setSharePref(context, "setting", "OTHER_BINDEMAIL_ITEM", bind_email);

						} else if ("7795".equals(result) && "4".equals(busi)) {
							respondStatus = 7795;
						} else if ("7784".equals(result) && "5".equals(busi)) {
							respondStatus = 7784;
						} else if ("7789".equals(result) && "18".equals(busi)) {
							respondStatus = 7789;
						}
					}
				} else {
					Log.e(TAG, "Error Respond State is " + 2);
					respondStatus = 2;
				}
			}
		} catch (JSONException e) {
			// A JSONException from any lookup ends here and returns 3.
			Log.i(TAG, "---------jasonException----");
			respondStatus = 3;
		}
		return respondStatus;
	}

	// a height or weight that the profile leaves unset (empty or null) reads as 0
	private static float parseNumber(String value) {
		// Unparsable text such as "abc" gives 0, while "65.4" gives 65.4.
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Matches when the fixed eight-digit code ends with CloudType, so a short type matches the
	 * first code it is a suffix of: "10" gives 1, "11" gives 2 and "110" gives 6. Any unmatched
	 * type also gives 6.
	 */
	private int ConverCloudReminerToLocal(String CloudType) {

		int LocalINt = 6;
		if ("00000010".endsWith(CloudType)) {
			LocalINt = 1;
		} else if ("00000011".endsWith(CloudType)) {
			LocalINt = 2;
		} else if ("00000000".endsWith(CloudType)) {
			LocalINt = 3;
		} else if ("00000001".endsWith(CloudType)) {
			LocalINt = 4;
		} else if ("00000101".endsWith(CloudType)) {
			LocalINt = 5;
		} else if ("00000110".endsWith(CloudType)) {
			LocalINt = 6;
		}

		return LocalINt;
	}

}
