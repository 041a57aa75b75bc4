/*
 * Decodes space-separated hex status packets from the device and stages one exercise session in
 * the "i_user" preferences until it can be written as a row of the i_data table. Each packet is
 * first reported to the caller's Handler and then routed by its two-byte title. An FFFF packet
 * stages the summary values: id, flag, pace, steps, distance and calories. EEEE and DDDD packets
 * stage one segment's totals each. A CCCC packet stages its own segment, derives start and end
 * times from the summed durations, and inserts one row that combines the staged values with route,
 * movement type and finish state read from shared application statics, so the other packets count
 * only if they were staged before it.
 */
package com.zendera.powerbeats.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.zendera.powerbeats.Common.Common;
import com.zendera.powerbeats.app.MovementSelectType;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.bean.LngLat;
import com.zendera.powerbeats.db.DatabaseHepler;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.UUID;

@SuppressLint({"DefaultLocale", "SimpleDateFormat"})
public class MovementDataBase {

    // Titles are the first two hex tokens upper-cased and joined, so a packet starting "ff ff"
    // matches ITITLEF.
    public static final String ITITLEC = "CCCC";
    public static final String ITITLED = "DDDD";
    public static final String ITITLEE = "EEEE";
    public static final String ITITLEF = "FFFF";
    private static final String Tag = "MovementDataBase";
    // 一次运动的数据包暂存在 i_user 里的值: 入库或丢弃后删掉, 不带进下一次运动 (登录信息留着)
    private static final String[] SESSION_KEYS = { "i_id", "i_start_date", "i_device_id", "i_flag",
            "i_speed", "i_steps", "i_distance", "i_calories", "i_sduration", "i_sspteps", "i_sdistance",
            "i_SCalories", "i_wduration", "i_wspteps", "i_wdistance", "i_wCalories", "i_rduration",
            "i_rspteps", "i_rdistance", "i_rCalories" };

    private DatabaseHepler database;

    // 开始和结束时间
    private String StartTime = "";
    // Both times are epoch seconds as decimal text and stay empty until a CCCC packet sets them;
    // an FFFF packet stages whatever StartTime holds at that moment.
    private String EndTime = "";

    private SQLiteDatabase db;

    private SharedPreferences sp = null;

    // 用户的UID和蓝牙设备地址
    private String UID = "";
    // Both are read once in the constructor and serve as fallbacks when the staged session lacks
    // its own i_uid or i_device_id.
    private String ADDRESS = "";

    // Opens the database helper and the "i_user" preferences, caches the user id and device
    // address, and resets the movement-selection keys for the new instance.
    public MovementDataBase(Context MovementContext) {
        Log.v("Tag", "MovementDataBase");

        database = new DatabaseHepler(MovementContext);
        db = database.getReadableDatabase();
        sp = MovementContext.getSharedPreferences("i_user", Context.MODE_PRIVATE);
        UID = sp.getString("i_uid", "");
        ADDRESS = sp.getString("i_address", "");
        Log.e("", "---------------uid=" + UID);

        SharedPreferences.Editor s = sp.edit();

        s.putString("i_select_run_movement_type", "0");
        s.putString("i_select_run_movement_type_sub", "0");

        s.putString("i_select_movement_km_sum", "0");

        // Within one edit the later put for a key wins, so i_select_run_movement_type ends up
        // stored as an int and must be read with getInt.
        s.putInt("i_select_run_movement_type", 0);
        s.putString("i_select_run_movement_type_sub", "");
        s.commit();
    }

    /**
     * 往数据库插入已经完成的训练数据
     *
     * @param dataStr 训练数据
     * @param CompleteHandler 接收标题和状态的Handler
     * @return 是否成功
     */
    @SuppressLint("CommitPrefEdits")
    public boolean addCompleteData(String dataStr, Handler CompleteHandler) {
        // dataStr must hold at least 18 hex tokens; tokens 5, 6 and 17 are parsed before the
        // Handler is notified, so a short packet or a non-hex token there throws and no message is
        // sent.
        String[] subs = dataStr.split(" ");
        SharedPreferences.Editor editor = sp.edit();
        // 获取Title
        String iTitle = subs[0].trim().toUpperCase()
                + subs[1].trim().toUpperCase();

        // 获取累计运动时间
        int iminutesa = new BigInteger(subs[5], 16).intValue();
        // Multi-byte values are little-endian: the low byte comes first and the next byte is
        // multiplied by 256, so tokens "3c" and "01" give 60 + 256 = 316.
        int iminutesb = new BigInteger(subs[6], 16).intValue() * 256;
        int iminutes = iminutesa + iminutesb;
        int istate = new BigInteger(subs[17], 16).intValue();
        // Every packet, even one with an unknown title, is reported with its title in obj and
        // token 17 in arg1 before anything is stored.
        Message mess = new Message();
        mess.obj = iTitle; // 消息
        mess.arg1 = istate;
        CompleteHandler.sendMessage(mess);
        if (iTitle.equals(ITITLEF)) {
            int ibloodOxygena = new BigInteger(subs[7], 16).intValue();
            int ipulsea = new BigInteger(subs[9], 16).intValue();
            int ipulseb = new BigInteger(subs[10], 16).intValue() * 256;
            int ipulse = ipulsea + ipulseb;
            // 距离
            int idistancea = new BigInteger(subs[11], 16).intValue();
            int idistanceb = new BigInteger(subs[12], 16).intValue() * 256;
            int idistance = idistancea + idistanceb;
            // 配速
            int imiles0 = new BigInteger(subs[13], 16).intValue();
            int imiles1 = new BigInteger(subs[14], 16).intValue();
            // Pace joins the two bytes as decimals with a dot and no padding, so "05" "0a" gives
            // "5.10" and "05" "05" gives "5.5".
            String ispeed = imiles0 + "." + imiles1;
            // 卡路里
            int icaloriesa = new BigInteger(subs[15], 16).intValue();
            int icaloriesb = new BigInteger(subs[16], 16).intValue() * 256;
            int icalories = icaloriesa + icaloriesb;

            // The CCCC insert reuses this random id and the flag below, so an FFFF packet has to
            // be staged first for the row to carry them.
            editor.putString("i_id", UUID.randomUUID().toString());
            editor.putString("i_uid", UID);
            editor.putString("i_start_date", StartTime);
            editor.putString("i_device_id", ADDRESS);

            editor.putString("i_flag", istate + "");
            editor.putString("i_speed", ispeed);
            editor.putString("i_steps", ipulse + "");
            editor.putString("i_distance", idistance + "");
            editor.putString("i_calories", icalories + "");
            // This branch only stages values and falls through to return false; nothing reaches
            // the database until a CCCC packet arrives.
            editor.commit();
        } else if (iTitle.equals(ITITLEE) || iTitle.equals(ITITLED)
                || iTitle.equals(ITITLEC)) {
            // 累计运动时间
            int duration = new BigInteger(subs[7], 16).intValue();
            int durationa = new BigInteger(subs[8], 16).intValue() * 256;
            int durationb = new BigInteger(subs[9], 16).intValue() * 256 * 256;
            int durationc = new BigInteger(subs[10], 16).intValue() * 256 * 256
                    * 256;
            // Duration spans four little-endian bytes, for example "10" "0e" "00" "00" gives 16 +
            // 14*256 = 3600.
            int iDuration = duration + durationa + durationb + durationc;

            int ipulsea = new BigInteger(subs[11], 16).intValue();
            int ipulseb = new BigInteger(subs[12], 16).intValue() * 256;
            int ipulse = ipulsea + ipulseb;
            // 距离
            int idistancea = new BigInteger(subs[13], 16).intValue();
            int idistanceb = new BigInteger(subs[14], 16).intValue() * 256;
            int idistance = idistancea + idistanceb;
            // 卡路里
            int icaloriesa = new BigInteger(subs[15], 16).intValue();
            int icaloriesb = new BigInteger(subs[16], 16).intValue() * 256;
            int icalories = icaloriesa + icaloriesb;
            if (iTitle.equals(ITITLEE)) {// 自由运动

                // Segment durations are written with putInt and read back with getInt when
                // summing, so these three keys must stay ints or getInt throws ClassCastException.
                editor.putInt("i_sduration", iDuration);
                editor.putString("i_sspteps", ipulse + "");
                editor.putString("i_sdistance", idistance + "");
                editor.putString("i_SCalories", icalories + "");
                editor.commit();

            } else if (iTitle.equals(ITITLED)) {// 固定速度

                editor.putInt("i_wduration", iDuration);
                editor.putString("i_wspteps", ipulse + "");
                editor.putString("i_wdistance", idistance + "");
                editor.putString("i_wCalories", icalories + "");
                editor.commit();

            } else if (iTitle.equals(ITITLEC)) {// 每次运动区域

                editor.putInt("i_rduration", iDuration);
                editor.putString("i_rspteps", ipulse + "");
                editor.putString("i_rdistance", idistance + "");
                editor.putString("i_rCalories", icalories + "");
                editor.commit();
                // A segment not received in this session counts as 0, because clearSession removed
                // its key after the previous session.
                int allTime = sp.getInt("i_sduration", 0)
                        + sp.getInt("i_wduration", 0)
                        + sp.getInt("i_rduration", 0);
                try {
                    String time = System.currentTimeMillis() + "";
                    // Dropping the last three digits of the millisecond clock gives whole seconds,
                    // and StartTime is set back by allTime; for example, EndTime 1000000 and
                    // allTime 3600 give StartTime 996400.
                    EndTime = time.substring(0, time.length() - 3);
                    StartTime = (Integer.parseInt(EndTime) - allTime) + "";

                } catch (Exception e) {
                    // On a parse failure the exception is only printed, and StartTime keeps its
                    // previous value.
                    e.printStackTrace();
                }

                // A missing i_flag defaults to "2", so unless an FFFF packet with a state other
                // than 2 was staged, the session is discarded and false is returned without an
                // insert.
                if (sp.getString("i_flag", "2").equals("2")) {
                    clearSession(editor);
                    return false;
                }
                // 组装成Content
                ContentValues cValues = new ContentValues();
                // The id staged by FFFF is used first; otherwise Common.GUID is used when it is
                // non-empty, else a new random UUID.
                cValues.put("i_id", sp.getString("i_id", Common.GUID.equals("") ? UUID
                        .randomUUID().toString() : Common.GUID));
                // 年
                Calendar c = Calendar.getInstance();
                // Year, month and day come from the device clock at insert time; Calendar.MONTH
                // counts from zero, hence the + 1 below.
                int iyear = c.get(Calendar.YEAR);
                // 月
                int imonth = c.get(Calendar.MONTH) + 1;
                // 日
                int iday = c.get(Calendar.DAY_OF_MONTH);

                cValues.put("i_year", iyear);
                cValues.put("i_month", imonth);
                cValues.put("i_day", iday);

                cValues.put("i_uid", sp.getString("i_uid", UID));
                cValues.put("i_start_date", StartTime);
                cValues.put("i_end_date", EndTime);

                cValues.put("i_device_id", sp.getString("i_device_id", ADDRESS));
                cValues.put("i_flag", sp.getString("i_flag", "2"));
                cValues.put("i_speed", sp.getString("i_speed", "0.0"));
                // The stored total is the sum of the three segment durations, not a value read
                // from any one packet.
                cValues.put("i_duration", allTime + "");

                cValues.put("i_steps", sp.getString("i_steps", "0"));

                cValues.put("i_distance", sp.getString("i_distance", "0"));
                cValues.put("i_calories", sp.getString("i_calories", "0"));

                cValues.put("i_sduration", sp.getInt("i_sduration", 0));
                cValues.put("i_sspteps", sp.getString("i_sspteps", "0"));
                cValues.put("i_sdistance", sp.getString("i_sdistance", "0"));
                cValues.put("i_SCalories", sp.getString("i_SCalories", "0"));

                cValues.put("i_wduration", sp.getInt("i_wduration", 0));
                cValues.put("i_wspteps", sp.getString("i_wspteps", "0"));
                cValues.put("i_wdistance", sp.getString("i_wdistance", "0"));
                cValues.put("i_wCalories", sp.getString("i_wCalories", "0"));

                cValues.put("i_rduration", sp.getInt("i_rduration", 0));
                cValues.put("i_rspteps", sp.getString("i_rspteps", "0"));
                cValues.put("i_rdistance", sp.getString("i_rdistance", "0"));
                cValues.put("i_rCalories", sp.getString("i_rCalories", "0"));
                // 还没有上传
                cValues.put("i_isupload", "0");
                String json = null;
                // The route is serialised as JSON only when the shared list exists; otherwise the
                // row has no i_latlog value.
                if (PowerbeatsApplication.latlngList != null) {
                    Gson gson = new Gson();
                    json = gson.toJson(PowerbeatsApplication.latlngList);
                    Log.e("", "--------经纬度集合=" + json);
                }
                if (json != null) {
                    cValues.put("i_latlog", json);
                }


                // Movement type, sub type, fastest time and finish state are read from static
                // fields at insert time, so they must already hold this session's values.
                cValues.put("i_movement_type", MovementSelectType.movementType);
                // i_movement_type_sub
                cValues.put("i_movement_type_sub", MovementSelectType.movementTypeSub);
                //i_movement_fastest
                cValues.put("i_movement_fastest", PowerbeatsApplication.timeModelTimeSum);
                //完成状态
                String finish = "0";
                if (PowerbeatsApplication.isMovementFinish) {
                    finish = "1";
                } else {
                    finish = "0";
                }
                cValues.put("i_movement_finish", finish);
                Log.e("", "--------运动结束状态=" + finish);

                // 插入数据返回非0表示插入成功
                long count = db.insert("i_data", null, cValues);
                Log.e("", "----插入数据=========" + count);

                // The staged session is cleared whether or not the insert succeeded, so a failed
                // row cannot be rebuilt from preferences afterwards.
                clearSession(editor);
                if (count > 0) {
                    return true;
                } else {
                    return false;
                }

            }
        } else {
            // Unknown titles store nothing; the Handler has already received them.
            return false;
        }

        return false;
    }

    // Removes only the per-session keys in SESSION_KEYS and commits, leaving i_uid, i_address and
    // the other settings in place for the next session.
    private static void clearSession(SharedPreferences.Editor editor) {
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.commit();
    }

    // Appends six fixed points to the shared route list, with the last point equal to the first;
    // the list must be non-null, and addCompleteData serialises whatever it holds.
    private void setpoint() {
        LngLat lnglag = new LngLat(114.030374, 22.628472);
        PowerbeatsApplication.latlngList.add(lnglag);
        LngLat lnglag1 = new LngLat(114.0324744, 22.630972);
        PowerbeatsApplication.latlngList.add(lnglag1);
        LngLat lnglag2 = new LngLat(114.034474, 22.632372);
        PowerbeatsApplication.latlngList.add(lnglag2);
        LngLat lnglag3 = new LngLat(114.034404, 22.632072);
        PowerbeatsApplication.latlngList.add(lnglag3);
        LngLat lnglag4 = new LngLat(114.032384, 22.629672);
        PowerbeatsApplication.latlngList.add(lnglag4);
        LngLat lnglag5 = new LngLat(114.030374, 22.628472);
        PowerbeatsApplication.latlngList.add(lnglag5);
    }
}
