/*
 * Turns raw pedometer records into hourly chart arrays and sleep summaries. Step records are put
 * into 24 slots by the local hour of their timestamp; a single day record puts its steps, a
 * distance derived from those steps, or its calories into the slot of its own hour. Sleep records
 * go through two stages: getOneDaySleepTimeListByDate or getOneDaySleepTimeListByDate2 cuts the
 * ordered list into sessions bounded by type 16 and type 17 records. Each session is then passed
 * to a grouping method that turns consecutive records into time spans under string keys such as
 * "AWAKE", "LIGHT" and "DEEP". The total*, awakeTimes and EnterSleepTime methods read those maps
 * back by the same keys, so the keys used when building and when reading must stay identical; all
 * methods are static and share no state.
 */
package cn.selnorex.pedometer.service;

import android.util.Log;

import apps.utils.Logger;

import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.model.SportsData;
import cn.selnorex.pedometer.model.SportsEveryDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper methods for processing sports and sleep data
 */
public class DataService{
    /**
     * Log tag shared by the android Log calls and the Logger calls in this class.
     */
    private final static String TAG="DataService";
    /**
     * Group the sports data collection by hour
     *
     * @param mDaySportsDataList day sports data list
     * @return the steps of each hour of the day
     */
    public static int[] get24HourSportsData(List<SportsData> mDaySportsDataList) {
        // Slot i ends up holding the sum of sport_steps of every record whose timestamp falls in
        // local hour i. Records are matched by hour only, so records from different days with the
        // same hour add into the same slot.
        int temp[] = new int[24];
        // One Calendar in the device's default time zone is reused for every record; setTime
        // overwrites it each time, so the hour buckets follow the device time zone.
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < 24; i++) {
            temp[i] = 0;
            // The whole list is rescanned for each of the 24 hours, so the cost is 24 times the
            // list size, and an empty list yields all zeros. Example: a record at 14:05 with 120
            // steps and one at 14:50 with 80 steps give temp[14] = 200.
            for (SportsData mSportsData : mDaySportsDataList) {
                // Date(long) reads sport_time_stamp as milliseconds since the epoch.
                calendar.setTime(new Date(mSportsData.sport_time_stamp));
                if (i == calendar.get(Calendar.HOUR_OF_DAY)) {
                    temp[i] += mSportsData.sport_steps;
                }
            }
        }
        return temp;
    }
    
    /**
     * @param sportsEveryDate day sports data
     * @return the steps of each hour of the day
     */
    public static int[] get24HourSportsData2(SportsEveryDate sportsEveryDate) {
        // The whole day's date_steps goes into the single slot for the hour of date_time_stamp,
        // and the other 23 slots stay 0. Example: a timestamp at 09:40 local time with 5000 steps
        // gives temp[9] = 5000.
        int temp[] = new int[24];
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(sportsEveryDate.date_time_stamp));
        // hour is read only by the log line inside the loop.
        int hour=calendar.get(Calendar.HOUR_OF_DAY);
        // The loop exists only to zero each slot and find the matching one; exactly one slot is
        // written.
        for (int i = 0; i < 24; i++) {
            temp[i] = 0;
                // The hour compared here is the same value already held in hour, so this branch
                // matches for exactly one i.
                if (i == calendar.get(Calendar.HOUR_OF_DAY)) {
                    temp[i] += sportsEveryDate.date_steps;
                    Logger.i(TAG,"i="+i+" hour="+hour);
                }
        }
        return temp;
    }
    
    /**
     * Uses the same single-slot layout as get24HourSportsData2, but the slot holds a distance
     * computed from the day's steps rather than the step count.
     */
    public static float[] get24HourSportsData2_Distance(SportsEveryDate sportsEveryDate) {
        float temp[] = new float[24];
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(sportsEveryDate.date_time_stamp));
        int hour=calendar.get(Calendar.HOUR_OF_DAY);
        // Only the slot for the hour of date_time_stamp receives the distance; the rest stay 0.0f.
        for (int i = 0; i < 24; i++) {
            temp[i] = 0;
                if (i == calendar.get(Calendar.HOUR_OF_DAY)) {
                    // Steps are multiplied by 0.75, divided by 1000 and rounded to two decimals
                    // through round(x * 100) / 100. Example: 1234 steps gives 925.5, then 0.9255,
                    // then 92.55, which rounds to 93 and ends as 0.93. The arithmetic runs in
                    // double because 0.75 is a double, and Math.round returns a long before the
                    // float division.
                    float distance=Math.round((float) sportsEveryDate.date_steps * 0.75 / 1000*100)/100.0f;
                    
                    temp[i] += distance;
                    Logger.i(TAG,"i="+i+" hour="+hour);
                }
        }
        return temp;
    }
    
    /**
     * Uses the same single-slot layout as get24HourSportsData2, with the day's date_cal copied
     * into the slot unchanged.
     */
    public static int[] get24HourSportsData2_Calories(SportsEveryDate sportsEveryDate) {
        int temp[] = new int[24];
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(sportsEveryDate.date_time_stamp));
        int hour=calendar.get(Calendar.HOUR_OF_DAY);
        // Only the slot for the hour of date_time_stamp receives the calorie value.
        for (int i = 0; i < 24; i++) {
            temp[i] = 0;
                if (i == calendar.get(Calendar.HOUR_OF_DAY)) {
                    temp[i] += sportsEveryDate.date_cal;
                    
                    Logger.i(TAG,"i="+i+" hour="+hour);
                }
        }
        return temp;
    }
    

    /**
     * Get the steps of today
     *
     * @param mSportsDataList
     * @return steps of today
     */
    public static int getCurrentDaySteps(List<SportsData> mSportsDataList) {
        // Sums sport_steps over the whole list with no date filtering, so the caller decides which
        // records count as today; an empty list yields 0.
        int steps = 0;
        for (SportsData mSportsData : mSportsDataList) {
            steps +=  mSportsData.sport_steps ;
        }
        return steps;
    }
    
    
    
    

    /**
     *Get the ener of today
     *
     * @param mSportsDataList
     * @return ener of today
     */
    public static int getCurrentDayEner(List<SportsData> mSportsDataList) {
        // Uses the same summing pattern over sport_cal; an empty list yields 0.
        int ener = 0;
        for (SportsData mSportsData : mSportsDataList) {
            ener +=  mSportsData.sport_cal ;
        }
        return ener;
    }

    /**
     * Get the total time of light sleep
     *
     * @param mMapDatas
     * @return the total time of light sleep
     */
    public static long totalLightSleep(Map<String, List<SleepTime>> mMapDatas) {
        // Sums endTime - startTime over the "LIGHT" spans, and a null map or a missing key yields
        // 0. For maps built by getOneDaySleepTimeListlocal or getOneDaySleepTimeList2, the total
        // includes the one 60-unit padding span those methods append to "LIGHT".
        long totalLightSleep = 0;
        if (mMapDatas != null) {
            List<SleepTime> mDatas = mMapDatas.get("LIGHT");
            if (mDatas != null) {
                for (SleepTime mData : mDatas) {
                    totalLightSleep += mData.endTime - mData.startTime;

                }
            }
        }
        return totalLightSleep;
    }

    /**
     * Get first bed time of today
     *
     * @param mMapDatas
     * @return first bed time
     */
    public static long getFirstBedTime(Map<String, List<SleepTime>> mMapDatas) {
        long firstBedTime = 0;
        return firstBedTime;
    }

    /**
     * Get last wake up time of today
     *
     * @param mMapDatas
     * @return last wake up time
     */
    public static long getLastWakeUpTime(Map<String, List<SleepTime>> mMapDatas) {
        long lastWakeUpTime = 0;
        return lastWakeUpTime;
    }

    /**
     * Get the total time of deep sleep
     *
     * @param mMapDatas
     * @return total time of deep sleep
     */
    public static long totalDeepSleep(Map<String, List<SleepTime>> mMapDatas) {
        // Sums the "DEEP" spans the same way. The same 60-unit padding span is included when the
        // map comes from getOneDaySleepTimeListlocal or getOneDaySleepTimeList2.
        long totalDeepSleep = 0;
        if (mMapDatas != null) {
            List<SleepTime> mDatas = mMapDatas.get("DEEP");
            if (mDatas != null) {
                for (SleepTime mData : mDatas) {
                    totalDeepSleep += mData.endTime - mData.startTime;
                }
            }
        }
        return totalDeepSleep;
    }

    /**
     * Get the total time of awake
     *
     * @param mMapDatas
     * @return total time of awake
     */
    public static long totalAwakeTime(Map<String, List<SleepTime>> mMapDatas) {
        // Sums the "AWAKE" spans. Maps from getOneDaySleepTimeListlocal include one 60-unit
        // padding span here, and maps from getOneDaySleepTimeList2 include two, adding 120 units.
        long totalAwakeTime = 0;
        if (mMapDatas != null) {
            List<SleepTime> mDatas = mMapDatas.get("AWAKE");
            if (mDatas != null) {
                for (SleepTime mData : mDatas) {
                    totalAwakeTime += mData.endTime - mData.startTime;

                }
            }
        }
        return totalAwakeTime;
    }

    /**
     * Get the total time of sleep
     *
     * @param mMapDatas
     * @return total time of sleep
     */
    public static long totalSleepTime(Map<String, List<SleepTime>> mMapDatas) {
        // Sums the "SLEEP" spans. Only getOneDaySleepTimeListlocal fills this key, with the gap
        // after a type 3 record that is followed by a type 2, 16 or 17 record, so maps from the
        // other grouping methods give 0.
        long totalSleepTime = 0;
        if (mMapDatas != null) {
            List<SleepTime> mDatas = mMapDatas.get("SLEEP");
            if (mDatas != null) {
                for (SleepTime mData : mDatas) {
                    totalSleepTime += mData.endTime - mData.startTime;

                }
            }
        }
        return totalSleepTime;
    }

    /**
     * Get the time of enter sleep time
     *
     * @param mMapDatas
     * @return the time of enter sleep
     */
    public static long EnterSleepTime(Map<String, List<SleepTime>> mMapDatas) {
        // Computes the same sum over the "SLEEP" spans as totalSleepTime, so the two methods
        // return equal values for the same map.
        long EnterSleepTime = 0;
        if (mMapDatas != null) {
            List<SleepTime> mDatas = mMapDatas.get("SLEEP");
            if (mDatas != null) {
                for (SleepTime mData : mDatas) {
                    EnterSleepTime += mData.endTime - mData.startTime;

                }
            }
        }
        return EnterSleepTime;
    }

    /**
     * Get the times of wake up during sleep
     *
     * @param mMapDatas
     * @return the times of wake up during sleep
     */
    public static int awakeTimes(Map<String, List<SleepTime>> mMapDatas) {
        // Counts the "AWAKE" spans minus one. getOneDaySleepTimeListlocal appends exactly one
        // padding span to "AWAKE", so for its output the result is the number of real awake spans.
        // Example: 3 real spans plus 1 padding span gives 3.
        int awakeTimes = 0;
        if (mMapDatas != null) {
            List<SleepTime> mDatas = mMapDatas.get("AWAKE");
            if (mDatas != null) {
                awakeTimes = mDatas.size() - 1;
                // Clamps an empty list, where size - 1 is -1, to 0.
                awakeTimes = awakeTimes < 0 ? 0 : awakeTimes;
            }
        }
        return awakeTimes;
    }

    /**
     * Counts "AWAKE2" spans minus one, clamped at 0. getOneDaySleepTimeListlocal also pads this
     * key with exactly one span, and maps without the key, such as those from the other grouping
     * methods, give 0.
     */
    public static int awakeTimes2(Map<String, List<SleepTime>> mMapDatas) {
        int awakeTimes = 0;
        if (mMapDatas != null) {
            List<SleepTime> mDatas = mMapDatas.get("AWAKE2");
            if (mDatas != null) {
                awakeTimes = mDatas.size() - 1;
                awakeTimes = awakeTimes < 0 ? 0 : awakeTimes;
            }
        }
        return awakeTimes;
    }




    /**
     * Split the sleep data into sessions delimited by type 16 and type 17 records
     *
     * @param mSleepDataList sleep data
     * @return one day sleep time list
     */
    public static List<HashMap<String, List<SleepTime>>> getOneDaySleepTimeListByDate(List<SleepData> mSleepDataList) {


        Log.d(TAG, "==========<<getOneDaySleepTimeList>>==========size:" + mSleepDataList.size());


        // Stays null when fewer than two records are given; otherwise the method returns a list,
        // possibly empty, with one map per accepted session.
        List<HashMap<String, List<SleepTime>>> mMapListSleepTimes = null;
        if (mSleepDataList != null && mSleepDataList.size() >= 2) {
            // Remembers the start index of the last accepted session. The initial -100 lets the
            // first session pass, and the startIndex > lastStartindex test stops a second type 17
            // that follows the same type 16 from building another session from that start.
            int lastStartindex = -100;
            HashMap<String, List<SleepTime>> mMapSleepTimes = null;
            mMapListSleepTimes = new ArrayList<HashMap<String, List<SleepTime>>>();
            // startIndex and endIndex carry over between iterations, so each type 17 pairs with
            // the most recent type 16 before it. A type 17 seen before any type 16 pairs with
            // start 0.
            int startIndex = 0;
            int endIndex = 0;
            for (SleepData msleepdata : mSleepDataList) {
                if (msleepdata.sleep_type == 16) {
                    // indexOf rescans the list from the front for each marker and returns the
                    // first position holding an equal record.
                    startIndex = mSleepDataList.indexOf(msleepdata);
                    // A record just before the type 16 that shares its timestamp is pulled into
                    // the session by moving the start back one place, and only one step back is
                    // ever taken.
                    if (startIndex != 0 && (msleepdata.sleep_time_stamp == mSleepDataList.get(startIndex - 1).sleep_time_stamp)) {
                        startIndex -= 1;
                    }
                } else if (msleepdata.sleep_type == 17) {
                    endIndex = mSleepDataList.indexOf(msleepdata);
                    // In the same way, a record just after the type 17 that shares its timestamp
                    // is pulled in by moving the end forward one place.
                    if (mSleepDataList.size() > (endIndex + 1) && (msleepdata.sleep_time_stamp == mSleepDataList.get(endIndex + 1).sleep_time_stamp)) {
                        endIndex += 1;
                    }
                    // A fresh map is made for each type 17 record; it is replaced by the grouping
                    // result when the session is accepted.
                    mMapSleepTimes = new HashMap<String, List<SleepTime>>();
                    // Example: [1@t0, 16@t1, 0@t2, 2@t3, 17@t4] with distinct times gives start 1
                    // and end 4. The session spans positions 1 to 4 inclusive, and lastStartindex
                    // becomes 1.
                    if (startIndex > -1 && endIndex > startIndex && startIndex > lastStartindex) {
                        List<SleepData> mmSleepDataList = new ArrayList<SleepData>();
                        // Copying the subList view into a new list lets the removals below leave
                        // the caller's list untouched; endIndex + 1 makes the end record
                        // inclusive.
                        mmSleepDataList.addAll(mSleepDataList.subList(startIndex, endIndex + 1));


                        //移除 某某一个或多个 的同一秒内的入睡时间
                        for (int i = 0; i < mmSleepDataList.size(); i++) {
                            if (mmSleepDataList.get(i).sleep_type == 16 || mmSleepDataList.get(i).sleep_type == 17) {
                                mmSleepDataList.remove(i);
                                break;
                            }
                        }

                        //移除 某某一个或多个 的同一秒内唤醒时间
                        for (int i = 0; i < mmSleepDataList.size(); i++) {
                            if (mmSleepDataList.get(i).sleep_type == 16 || mmSleepDataList.get(i).sleep_type == 17) {
                                mmSleepDataList.remove(i);
                                break;
                            }
                        }

                        // The grouping method returns null when fewer than two records remain.
                        // lastStartindex is still updated in that case, but no map is added.
                        mMapSleepTimes = (HashMap<String, List<SleepTime>>) getOneDaySleepTimeListlocal(mmSleepDataList);
                        lastStartindex = startIndex;
                        if (null != mMapSleepTimes) {
                            // Adds an extra "datetime" key holding one zero-length span at the
                            // type 17 record's timestamp, so each session map carries the time of
                            // its closing marker.
                            List<SleepTime> mSleepTime = new ArrayList<>(Arrays.asList(new SleepTime(msleepdata.sleep_time_stamp, msleepdata.sleep_time_stamp)));
                            mMapSleepTimes.put("datetime", mSleepTime);
                            mMapListSleepTimes.add(mMapSleepTimes);
                        }
                    }


                }
            }
        }
        return mMapListSleepTimes;
    }







    /**
     * Split the sleep data into sessions delimited by type 16 and type 17 records
     *
     * @param mSleepDataList sleep data
     * @return one day sleep time list
     */
    public static List<HashMap<String, List<SleepTime>>> getOneDaySleepTimeListByDate2(List<SleepData> mSleepDataList) {


        Log.d(TAG, "==========<<getOneDaySleepTimeList>>==========size:" + mSleepDataList.size());


        // Uses the same segmentation as getOneDaySleepTimeListByDate, including the same-second
        // extension of start and end and the lastStartindex check.
        List<HashMap<String, List<SleepTime>>> mMapListSleepTimes = null;
        if (mSleepDataList != null && mSleepDataList.size() >= 2) {
            int lastStartindex = -100;
            HashMap<String, List<SleepTime>> mMapSleepTimes = null;
            mMapListSleepTimes = new ArrayList<HashMap<String, List<SleepTime>>>();
            int startIndex = 0;
            int endIndex = 0;
            for (SleepData msleepdata : mSleepDataList) {
                if (msleepdata.sleep_type == 16) {
                    startIndex = mSleepDataList.indexOf(msleepdata);
                    if (startIndex != 0 && (msleepdata.sleep_time_stamp == mSleepDataList.get(startIndex - 1).sleep_time_stamp)) {
                        startIndex -= 1;
                    }
                } else if (msleepdata.sleep_type == 17) {
                    endIndex = mSleepDataList.indexOf(msleepdata);
                    if (mSleepDataList.size() > (endIndex + 1) && (msleepdata.sleep_time_stamp == mSleepDataList.get(endIndex + 1).sleep_time_stamp)) {
                        endIndex += 1;
                    }
                    mMapSleepTimes = new HashMap<String, List<SleepTime>>();
                    if (startIndex > -1 && endIndex > startIndex && startIndex > lastStartindex) {
                        // subList(startIndex, endIndex) leaves out the record at endIndex, no
                        // markers are removed, and the view over the caller's list is passed
                        // straight to getOneDaySleepTimeList2local, which only reads it. Example:
                        // start 1 and end 4 pass positions 1 to 3, beginning with the type 16
                        // record.
                        mMapSleepTimes = (HashMap<String, List<SleepTime>>) getOneDaySleepTimeList2local(mSleepDataList.subList(startIndex, endIndex));
                        lastStartindex = startIndex;
                        if (null != mMapSleepTimes) {
                            // Adds the same "datetime" span at the type 17 record's timestamp as
                            // getOneDaySleepTimeListByDate.
                            List<SleepTime> mSleepTime = new ArrayList<>(Arrays.asList(new SleepTime(msleepdata.sleep_time_stamp, msleepdata.sleep_time_stamp)));
                            mMapSleepTimes.put("datetime", mSleepTime);
                            mMapListSleepTimes.add(mMapSleepTimes);
                        }
                    }


                }
            }
        }
        return mMapListSleepTimes;
    }










    /**
     * Group the sleep data of one session into time spans by sleep type
     *
     * @param mSleepDataList sleep data
     * @return time spans keyed by sleep type
     */
    public static Map<String, List<SleepTime>> getOneDaySleepTimeListlocal(List<SleepData> mSleepDataList) {
        Log.d(TAG, "==========<<getOneDaySleepTimeListlocal>>==========size:" + mSleepDataList.size());
        // Stays null for fewer than two records. Otherwise the map holds the five keys "AWAKE",
        // "LIGHT", "DEEP", "SLEEP" and "AWAKE2", and its lists are never null.
        Map<String, List<SleepTime>> mMapSleepTimes = null;
        if (mSleepDataList != null && mSleepDataList.size() >= 2) {
            mMapSleepTimes = new HashMap<String, List<SleepTime>>();
            List<SleepTime> mAwakeTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mLightSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mDeepSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mSleepSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mAwakeTimeList2 = new ArrayList<SleepTime>();


            // The first record only seeds the previous type and time. Each later handled record
            // closes a span from the previous record's timestamp to its own, and the list the span
            // goes into depends mainly on the previous record's type. Example: [1@1000, 0@1600,
            // 2@2200] gives LIGHT 1000–1600 and DEEP 1600–2200, followed by the padding spans.
            int pre_sleep_type = mSleepDataList.get(0).sleep_type;//记录前一个睡眠状态的类型
            long pre_sleep_time_stamp = mSleepDataList.get(0).sleep_time_stamp;//记录前一个睡眠状态的时间点

            Log.d(TAG,"===前一个状态的类型为："+pre_sleep_type);
            // The formatted date string feeds only the log lines.
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date= sdf.format(new Date(pre_sleep_time_stamp));
            Log.d(TAG,"===前一个状态时间点为："+date);


            for (int i = 1; i < mSleepDataList.size(); i++) {//遍历
                SleepTime mSleepTime;
                Log.d(TAG, "======<<第：" + i + " 个 | " + "睡眠类型：" + mSleepDataList.get(i).sleep_type);
                Log.d(TAG,"======<<前一个状态的类型为："+pre_sleep_type);
                sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date= sdf.format(new Date(pre_sleep_time_stamp));
                Log.d(TAG,"======<<前一个状态时间点为："+date);
                // Only types 0, 1, 2, 3, 16 and 17 are handled. Any other type falls to default,
                // adds no span and leaves the previous type and time unchanged, so the next
                // handled record closes one span that stretches across it.
                switch (mSleepDataList.get(i).sleep_type) {
                    case 0:
                        // A previous type of -1 never produces a span in any case, but the current
                        // record still becomes the new previous one. A previous type 0 always goes
                        // to DEEP and a previous type 1 always goes to LIGHT.
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if (pre_sleep_type == 0) {//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            } else if (pre_sleep_type == 1) {//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            } else if (pre_sleep_type == 2) {//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                // The same SleepTime object goes into both AWAKE and AWAKE2, so
                                // the two lists share it. A previous type 2 feeds both lists when
                                // the current record is 0, 1 or 16.
                                mAwakeTimeList2.add(mSleepTime);
                            } else if (pre_sleep_type == 3) {//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mAwakeTimeList2.add(mSleepTime);
                            }else if (pre_sleep_type == 4) {
                            }else if(pre_sleep_type == 16){//前一个的类型等于16
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                // A previous type 16 feeds AWAKE and AWAKE2 in every case except
                                // when the current record is type 1, which has no branch for it.
                                mAwakeTimeList2.add(mSleepTime);
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;

                    case 1:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if (pre_sleep_type == 0) {//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            } else if (pre_sleep_type == 1) {//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            } else if (pre_sleep_type == 2) {//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mAwakeTimeList2.add(mSleepTime);
                            } else if (pre_sleep_type == 3) {//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                // When the current record is 0 or 1, a previous type 3 is filed as
                                // awake. When the current record is 2, 16 or 17, it is filed under
                                // SLEEP instead.
                                mAwakeTimeList2.add(mSleepTime);
                            }
                            
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    case 2:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if(pre_sleep_type == 0){//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 1){//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 2){//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                //添加到mAwakeTimeList2
                                if (i < mSleepDataList.size() - 1) {//当前是否为最后一个
                                    //不是最后一个
                                    if(mSleepDataList.get(i+1).sleep_type != 17 && mSleepDataList.get(i+1).sleep_type != 2 && mSleepDataList.get(i+1).sleep_type != 18){//后面一个不是17、2、18时才加入mAwakeTimeList2
                                        mAwakeTimeList2.add(mSleepTime);
                                    }
                                }
                                
                                
                            }else if(pre_sleep_type == 3){//前一个的类型等于3
                                //添加到mSleepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                // A type 3 followed by a type 2 closes a SLEEP span and adds
                                // nothing to AWAKE.
                                mSleepSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 4){
                            }else if(pre_sleep_type == 16){//前一个的类型等于16
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mAwakeTimeList2.add(mSleepTime);
                            }
                            
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    case 3:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if(pre_sleep_type == 0){//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 1){//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 2){//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                // A type 2 followed by a type 3 goes only to AWAKE, not AWAKE2.
                                // There is no branch for a previous type 3 here, so 3 after 3 adds
                                // no span.
                                mAwakeTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 4){
                            }else if(pre_sleep_type == 16){//前一个的类型等于16
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mAwakeTimeList2.add(mSleepTime);
                            }

                        }
                        // The previous time moves forward even when no span was added, so gaps
                        // after type 4 or -1, and between two type 3 records, are dropped from
                        // every list.
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                        
                    case 16:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if(pre_sleep_type == 0){//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 1){//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 2){//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mAwakeTimeList2.add(mSleepTime);
                            }else if(pre_sleep_type == 3){//前一个的类型等于3
                                //添加到mSleepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mSleepSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 4){
                            }else if(pre_sleep_type == 16){//前一个的类型等于16
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mAwakeTimeList2.add(mSleepTime);
                            }
                            
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    case 17:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if(pre_sleep_type == 0){//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 1){//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 2){//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                // A type 2 followed by the closing type 17 goes only to AWAKE, as
                                // in the type 3 case.
                                mAwakeTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 3){//前一个的类型等于3
                                //添加到mSleepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mSleepSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 4){
                            }else if(pre_sleep_type == 16){//前一个的类型等于16
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mAwakeTimeList2.add(mSleepTime);
                            }
                            
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    default:
                }
                
                // On the last index, four 60-unit spans are appended after the final previous
                // timestamp: one each to AWAKE, LIGHT, DEEP and AWAKE2, 60 units apart in the
                // timestamp's own units. The loop always runs for two or more records, so these
                // four lists are never empty, while SLEEP gets no padding. Example: previous time
                // 2200 gives AWAKE 2260–2320, LIGHT 2380–2440, DEEP 2500–2560 and AWAKE2
                // 2620–2680.
                if (i == mSleepDataList.size() - 1) {//遍历最后一个
                    
                    
                    Log.d(TAG, "<<== i=" + i + " | " + "mSleepDataList.size()=" + mSleepDataList.size());
                    SleepTime mSleepTime1 = new SleepTime(pre_sleep_time_stamp + 60, pre_sleep_time_stamp + 60 * 2);
                    SleepTime mSleepTime2 = new SleepTime(pre_sleep_time_stamp + 60 * 3, pre_sleep_time_stamp + 60 * 4);
                    SleepTime mSleepTime3 = new SleepTime(pre_sleep_time_stamp + 60 * 5, pre_sleep_time_stamp + 60 * 6);
                    SleepTime mSleepTime4 = new SleepTime(pre_sleep_time_stamp + 60 * 7, pre_sleep_time_stamp + 60 * 8);
                    mAwakeTimeList.add(mSleepTime1);
                    mLightSleepTimeList.add(mSleepTime2);
                    mDeepSleepTimeList.add(mSleepTime3);
                    mAwakeTimeList2.add(mSleepTime4);
                }
            }


            // These key strings must match the ones read by the total* and awakeTimes methods.
            mMapSleepTimes.put("AWAKE", mAwakeTimeList);
            mMapSleepTimes.put("LIGHT", mLightSleepTimeList);
            mMapSleepTimes.put("DEEP", mDeepSleepTimeList);
            mMapSleepTimes.put("SLEEP", mSleepSleepTimeList);
            mMapSleepTimes.put("AWAKE2", mAwakeTimeList2);
        }
        return mMapSleepTimes;
    }


    /**
     * Group the sleep data of one session into time spans by sleep type
     *
     * @param mSleepDataList sleep data
     * @return time spans keyed by sleep type
     */
    public static Map<String, List<SleepTime>> getOneDaySleepTimeList2local(List<SleepData> mSleepDataList) {
        Log.d(TAG, "==========<<getOneDaySleepTimeList2local>>==========size:" + mSleepDataList.size());
        // Stays null for fewer than two records. Otherwise the map holds only "AWAKE", "LIGHT" and
        // "DEEP", so totalSleepTime, EnterSleepTime and awakeTimes2 return 0 for its output.
        Map<String, List<SleepTime>> mMapSleepTimes = null;
        if (mSleepDataList != null && mSleepDataList.size() >= 2) {
            mMapSleepTimes = new HashMap<String, List<SleepTime>>();
            List<SleepTime> mAwakeTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mLightSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mDeepSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mSleepSleepTimeList = new ArrayList<SleepTime>();

            // Uses the same previous-record scheme as getOneDaySleepTimeListlocal, with three
            // differences: a previous type 3 always goes to AWAKE, no AWAKE2 list is kept, and no
            // padding spans are added after the last record.
            int pre_sleep_type = mSleepDataList.get(0).sleep_type;//记录前一个睡眠状态的类型
            long pre_sleep_time_stamp = mSleepDataList.get(0).sleep_time_stamp;//记录前一个睡眠状态的时间点

            Log.d(TAG,"===前一个状态的类型为："+pre_sleep_type);
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date= sdf.format(new Date(pre_sleep_time_stamp));
            Log.d(TAG,"===前一个状态时间点为："+date);


            for (int i = 1; i < mSleepDataList.size(); i++) {//遍历
                SleepTime mSleepTime;
                Log.d(TAG, "======<<第：" + i + " 个 | " + "睡眠类型：" + mSleepDataList.get(i).sleep_type);
                Log.d(TAG,"======<<前一个状态的类型为："+pre_sleep_type);
                sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date= sdf.format(new Date(pre_sleep_time_stamp));
                Log.d(TAG,"======<<前一个状态时间点为："+date);

                // A previous type 16 adds an AWAKE span only when the current record is type 3 or
                // 16. For types 0, 1, 2 and 17, the time after a type 16 is dropped, while the
                // previous type and time still move forward.
                switch (mSleepDataList.get(i).sleep_type) {
                    case 0:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if (pre_sleep_type == 0) {//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                // The Log.e lines only trace which list received a span.
                                Log.e(TAG, "===>>mDeepSleepTimeList.add");
                            } else if (pre_sleep_type == 1) {//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mLightSleepTimeList.add");
                            } else if (pre_sleep_type == 2) {//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mAwakeTimeList.add");
                            } else if (pre_sleep_type == 3) {//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mAwakeTimeList.add");
                            } 
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;

                    case 1:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if (pre_sleep_type == 0) {//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mDeepSleepTimeList.add");
                            } else if (pre_sleep_type == 1) {//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mLightSleepTimeList.add");
                            } else if (pre_sleep_type == 2) {//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mAwakeTimeList.add");
                            } else if (pre_sleep_type == 3) {//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mAwakeTimeList.add");
                            }

                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    case 2:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if (pre_sleep_type == 0) {//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mDeepSleepTimeList.add");
                            } else if (pre_sleep_type == 1) {//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mLightSleepTimeList.add");
                            } else if (pre_sleep_type == 2) {//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mAwakeTimeList.add");
                            } else if (pre_sleep_type == 3) {//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mAwakeTimeList.add");
                            }

                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    case 3:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if (pre_sleep_type == 0) {//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mDeepSleepTimeList.add");
                            } else if (pre_sleep_type == 1) {//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mLightSleepTimeList.add");
                            } else if (pre_sleep_type == 2) {//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mAwakeTimeList.add");
                            } else if (pre_sleep_type == 3) {//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Log.e(TAG, "===>>mAwakeTimeList.add");
                            } else if (pre_sleep_type == 16) {//前一个的类型等于16
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                // A type 16 followed by a type 3 is filed as awake.
                                mAwakeTimeList.add(mSleepTime);
                            }

                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;

                    case 16:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if(pre_sleep_type == 0){//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 1){//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 2){//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 3){//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);

                                mAwakeTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 4){

                            }else if(pre_sleep_type == 16){//前一个的类型等于16
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                // Two type 16 records in a row produce an AWAKE span between them.
                                mAwakeTimeList.add(mSleepTime);
                            }
                            
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                    case 17:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if(pre_sleep_type == 0){//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 1){//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 2){//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 3){//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 4){

                            }else if(pre_sleep_type == 16){//前一个的类型等于16
                               
                            }

                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    default:
                }
                
                
            }


            // No "SLEEP" key is written even though mSleepSleepTimeList is created, so readers of
            // that key get null here and return 0.
            mMapSleepTimes.put("AWAKE", mAwakeTimeList);
            mMapSleepTimes.put("LIGHT", mLightSleepTimeList);
            mMapSleepTimes.put("DEEP", mDeepSleepTimeList);
           
        }
        return mMapSleepTimes;
    }


    /**
     * Group the sleep data of one session into time spans by sleep type
     *
     * @param mSleepDataList sleep data
     * @return time spans keyed by sleep type
     */
    public static Map<String, List<SleepTime>> getOneDaySleepTimeList2(List<SleepData> mSleepDataList) {

        
        Log.d(TAG, "==========<<getOneDaySleepTimeList>>==========size:" + mSleepDataList.size());
        // Stays null for fewer than two records; otherwise the map holds only "AWAKE", "LIGHT" and
        // "DEEP".
        Map<String, List<SleepTime>> mMapSleepTimes = null;
        if (mSleepDataList != null && mSleepDataList.size() >= 2) {
            mMapSleepTimes = new HashMap<String, List<SleepTime>>();
            List<SleepTime> mAwakeTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mLightSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mDeepSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mSleepSleepTimeList = new ArrayList<SleepTime>();

            // Follows the same scheme as getOneDaySleepTimeList2local, but type 16 has no case. A
            // type 16 record falls to default and is skipped without moving the previous type and
            // time, so a previous type 16 can only come from the first record, which then produces
            // no span.
            int pre_sleep_type = mSleepDataList.get(0).sleep_type;//记录前一个睡眠状态的类型
            long pre_sleep_time_stamp = mSleepDataList.get(0).sleep_time_stamp;//记录前一个睡眠状态的时间点

            Log.d(TAG,"===前一个状态的类型为："+pre_sleep_type);
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date= sdf.format(new Date(pre_sleep_time_stamp));
            Log.d(TAG,"===前一个状态时间点为："+date);


            for (int i = 1; i < mSleepDataList.size(); i++) {//遍历
            	SleepTime mSleepTime;
                Log.d(TAG, "======<<第：" + i + " 个 | " + "睡眠类型：" + mSleepDataList.get(i).sleep_type);
                Log.d(TAG,"======<<前一个状态的类型为："+pre_sleep_type);
                sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date= sdf.format(new Date(pre_sleep_time_stamp));
                Log.d(TAG,"======<<前一个状态时间点为："+date);
                // Types 0, 1, 2, 3 and 17 are handled; a previous type 3 is filed as awake in each
                // of them, and a previous type 4 adds nothing.
                switch (mSleepDataList.get(i).sleep_type) {
                    case 0:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if (pre_sleep_type == 0) {//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            } else if (pre_sleep_type == 1) {//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            } else if (pre_sleep_type == 2) {//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            } else if (pre_sleep_type == 3) {//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            } 
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;

                    case 1:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if (pre_sleep_type == 0) {//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            } else if (pre_sleep_type == 1) {//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            } else if (pre_sleep_type == 2) {//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            } else if (pre_sleep_type == 3) {//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                            
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    case 2:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if(pre_sleep_type == 0){//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 1){//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 2){//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 3){//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                            
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    case 3:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if(pre_sleep_type == 0){//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 1){//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 2){//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 3){//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 4){

                            }
                            
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;


                    // The closing type 17 record ends the final span under the same previous-type
                    // rules as the other cases.
                    case 17:
                        if (pre_sleep_type == -1) {//第一个
                        } else {//非第一个
                            if(pre_sleep_type == 0){//前一个的类型等于0
                                //添加到mDeepSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 1){//前一个的类型等于1
                                //添加到mLightSleepTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 2){//前一个的类型等于2
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }else if(pre_sleep_type == 3){//前一个的类型等于3
                                //添加到mAwakeTimeList
                                mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            } 
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    default:
                }
                
                // Padding is added on the last index as in getOneDaySleepTimeListlocal, except
                // that the first and fourth spans both go to AWAKE. AWAKE therefore always ends
                // with two 60-unit padding spans and one each goes to LIGHT and DEEP.
                if (i == mSleepDataList.size() - 1) {//遍历最后一个
                    
                    
                    Log.d(TAG, "<<== i=" + i + " | " + "mSleepDataList.size()=" + mSleepDataList.size());
                    SleepTime mSleepTime1 = new SleepTime(pre_sleep_time_stamp + 60, pre_sleep_time_stamp + 60 * 2);
                    SleepTime mSleepTime2 = new SleepTime(pre_sleep_time_stamp + 60 * 3, pre_sleep_time_stamp + 60 * 4);
                    SleepTime mSleepTime3 = new SleepTime(pre_sleep_time_stamp + 60 * 5, pre_sleep_time_stamp + 60 * 6);
                    SleepTime mSleepTime4 = new SleepTime(pre_sleep_time_stamp + 60 * 7, pre_sleep_time_stamp + 60 * 8);
                    mAwakeTimeList.add(mSleepTime1);
                    mLightSleepTimeList.add(mSleepTime2);
                    mDeepSleepTimeList.add(mSleepTime3);
                    mAwakeTimeList.add(mSleepTime4);
                }
            }


            // These key strings must match the ones read by the total* and awakeTimes methods.
            mMapSleepTimes.put("AWAKE", mAwakeTimeList);
            mMapSleepTimes.put("LIGHT", mLightSleepTimeList);
            mMapSleepTimes.put("DEEP", mDeepSleepTimeList);
        }
        return mMapSleepTimes;
    }

}
