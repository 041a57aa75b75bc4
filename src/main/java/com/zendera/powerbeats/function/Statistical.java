/*
 * Shows one month of stored workout records, grouped by day, in an expandable list, and opens a
 * detail screen for a tapped record. The constructor builds the view and sets the header to the
 * current year and month. StatisticalStart then loads that month. Choosing a date in the popup or
 * in DateTimePickerDialog reloads through setTextData, which queries the database, builds one
 * StatisticalBean per row and fills the group and title lists that the adapter shows. The context
 * is held statically so that the static getWeekStr can resolve weekday strings.
 */
package com.zendera.powerbeats.function;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.adapter.StatisticalAdapter;
import com.zendera.powerbeats.app.MovementStopActivity;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.app.StatisticalDataActivity;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.bean.StatisticalBean;
import com.zendera.powerbeats.db.CommonDBM;
import com.zendera.powerbeats.dialog.DatePickerPopupWindow;
import com.zendera.powerbeats.dialog.DatePickerPopupWindow.OnDatePickerInfoListener;
import com.zendera.powerbeats.dialog.DateTimePickerDialog;
import com.zendera.powerbeats.dialog.DateTimePickerDialog.OnDateTimeSetListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("HandlerLeak")
public class Statistical implements OnClickListener {
    public static String STATISTICAL_ITEM_DATE = "Statistical_item_Date";
    public static String STATISTICAL_ITEM_KM = "statistical_item_km";
    public static String STATISTICAL_ITEM_MINUTES = "statistical_item_minutes";
    public static String STATISTICAL_ITEM_CAL = "statistical_item_cal";
    public static String STATISTICAL_ITEM_SPEED = "statistical_item_speed";// 速度
    public static String STATISTICAL_ITEM_WALKING_DISTANCE = "statistical_item_walking_distance";// 步行距离
    public static String STATISTICAL_ITEM_RUN_DISTANCE = "statistical_item_run_distance";// 跑步距离
    private View StatisticalView;
    /**
     * Static and overwritten by each new instance; getWeekStr and the anonymous listeners all use
     * whichever context was set last.
     */
    private static Context StatisticalContext;
    private LinearLayout StatisticalLinear;
    private ImageButton ibtn_right;
    private ExpandableListView statustucal_listview;
    /**
     * Group currently being filled while rows are read; it is moved into substatisticallist when a
     * row with a different day arrives.
     */
    private List<StatisticalBean> statisticallist = null;
    /**
     * Finished day groups; titlelist holds one title per group at the same index, and both lists
     * are handed to the adapter.
     */
    private List<List<StatisticalBean>> substatisticallist = null;
    private List<String> titlelist = null;

    private TextView statistical_date;
    private StatisticalAdapter _adapter = null;
    private CommonDBM comdbm;
    /**
     * Set by each setTextData call and closed before that call updates the UI.
     */
    private Cursor cursor;
    /**
     * Selected year, 1-based month and day of month; StatisticalStart queries with these and the
     * date popup callback overwrites them.
     */
    private int year, month, date;
    private String strDate;
    /**
     * Day value of the group being built, used to tell when the next row starts a new day.
     */
    private String newStrDa = "";

    /**
     * Localized suffixes loaded once in the constructor and appended to numbers in header and
     * group titles.
     */
    private String strYear,strMonth,strDay;
    /**
     * Only builds the view; StatisticalStart must be called afterwards to load data, and
     * setTextData relies on the list view and database helper that addView creates.
     */
    public Statistical(Context StatisticalContext,
                       LinearLayout StatisticalLinear) {
        Statistical.StatisticalContext = StatisticalContext;
        this.StatisticalLinear = StatisticalLinear;

        strYear = StatisticalContext.getString(R.string.year);
        strMonth = StatisticalContext.getString(R.string.month);
        strDay = StatisticalContext.getString(R.string.day);
        addView();

    }

    /**
     * Replaces whatever the container held with the inflated statistics layout and fades it in.
     */
    private void addView() {
        StatisticalLinear.removeAllViews();
        StatisticalView = CommonM.setView(StatisticalContext,
                R.layout.statistical_start);
        StatisticalLinear.addView(StatisticalView);
        StatisticalLinear.setAnimation(AnimationUtils.loadAnimation(
                StatisticalContext, R.anim.alpha));
        statistical_date = (TextView) StatisticalView.findViewById(R.id.statistical_date);
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March reads 2 and is stored as 3, the same unpadded
        // form that getStringDate produces for the query.
        month = c.get(Calendar.MONTH) + 1;
        date = c.get(Calendar.DAY_OF_MONTH);

        String strDate;
        // The header uses the localized year and month suffixes when isChina is set, otherwise a
        // dash form such as year-3 for March.
        if(PowerbeatsApplication.isChina){
            strDate = year + strYear +month + strMonth;
        }else{
            strDate = year + "-" +month;
        }

        Log.e("", "-----------+" + strDate);
        statistical_date.setText(strDate);
        statistical_date.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                new DatePickerPopupWindow(StatisticalContext,
                        new OnDatePickerInfoListener() {

                            @Override
                            public void onDateReceiver(String date) {
                                Log.e("", "-----11---" + date);
                                String[] strdate = null;
                                // The popup's date string is split on dashes into year, month and
                                // day parts; only year and month affect the query, because
                                // setTextData ignores its day argument.
                                if (date.contains("-")) {
                                    strdate = date.split("-");
                                }
                                year = Integer.parseInt(strdate[0]);
                                month = Integer.parseInt(strdate[1]);
                                int day = Integer.parseInt(strdate[2]);
                                statistical_date.setText(year + strYear + month + strMonth);
                                setTextData(year + "", month + "", day + "");
                            }
                        }).showAtLocation(statustucal_listview, Gravity.BOTTOM, 0, 0);
            }
        });
        ibtn_right = (ImageButton) StatisticalView.findViewById(R.id.btn_right);
        ibtn_right.setOnClickListener(this);
        statustucal_listview = (ExpandableListView) StatisticalView
                .findViewById(R.id.statustucal_listview);
        // Database helper used by every setTextData query.
        comdbm = new CommonDBM(StatisticalContext);
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd and slices the fixed positions 0–4, 5–7 and 8–10,
     * then drops a single leading zero, so a month of 03 becomes 3 and a day of 07 becomes 7. It
     * updates the header and reloads that month through setTextData.
     */
    @SuppressLint("SimpleDateFormat")
    public void getStringDate(Long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = formatter.format(date);

        Log.e("Tag", dateString.substring(0, 4));
        Log.e("Tag", dateString.substring(5, 7));
        Log.e("Tag", dateString.substring(8, 10));
        String StrYEAR = dateString.substring(0, 4);
        String StrMONTH = dateString.substring(5, 7);
        if (StrMONTH.substring(0, 1).equals("0")) {
            StrMONTH = StrMONTH.substring(1, 2);
        }
        String StrDAY = dateString.substring(8, 10);
        if (StrDAY.substring(0, 1).equals("0")) {
            StrDAY = StrDAY.substring(1, 2);
        }

        String strDate;
        if(PowerbeatsApplication.isChina){
            strDate = StrYEAR + strYear + StrMONTH + strMonth;
        }else{
            strDate = StrYEAR + "-" + StrMONTH;
        }


        statistical_date.setText(strDate);
        setTextData(StrYEAR, StrMONTH, StrDAY);
    }

    /**
     * Opens the date-time dialog at the current time and routes the chosen milliseconds through
     * getStringDate.
     */
    public void showDialog() {
        DateTimePickerDialog dialog = new DateTimePickerDialog(
                StatisticalContext, System.currentTimeMillis());
        dialog.setOnDateTimeSetListener(new OnDateTimeSetListener() {

            @Override
            public void OnDateTimeSet(AlertDialog dialog, long date) {
                getStringDate(date);

            }
        });
        dialog.show();
    }

    /**
     * Registers a toast that shows the clicked position, then loads the month held in year and
     * month.
     */
    public void StatisticalStart() {
        statustucal_listview.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Toast.makeText(StatisticalContext,
                        "statustucal_listview " + position + " is onclick",
                        Toast.LENGTH_SHORT).show();
            }
        });
        setTextData(year + "", month + "", date + "");
    }

    /**
     * Rebuilds the grouped month data for the given year and month; day is accepted but not part
     * of the query.
     */
    public void setTextData(String year, String month, String day) {
        // Existing lists are cleared in place rather than replaced, so an adapter created earlier
        // keeps pointing at the same list objects.
        if (substatisticallist == null) {
            substatisticallist = new ArrayList<List<StatisticalBean>>();
        } else {
            substatisticallist.clear();
        }

        if (titlelist == null) {
            titlelist = new ArrayList<String>();
        } else {
            titlelist.clear();
        }

        // Nulled so the first row always opens a fresh group and no group from the previous query
        // is added again.
        if (statisticallist != null) {
            statisticallist.clear();
            statisticallist = null;
        }

        // Selects rows with i_flag 4 whose year and month columns match the given strings exactly,
        // so the month must be unpadded to match values like 3.
        String where = "i_flag = 4  and i_year = '" + year + "' and "+ "i_month"
                + "= '" + month + "' ";

        // Ascending end time combined with the backward walk yields newest-first order in each
        // group and in the group sequence.
        String strOrderby = "i_end_date ASC";
        cursor = comdbm.queryData("i_data", where, strOrderby);

        // Counts groups opened; compared after the loop to decide whether the last open group
        // still needs adding.
        int intag = 0;

        // Reset so the first row's day differs from it and opens the first group.
        newStrDa = "";
        Log.e("", "-----=" + cursor.getCount());
        // Records are walked from the last row back to the first
        for (cursor.moveToLast(); !cursor.isBeforeFirst(); cursor.moveToPrevious()) {
            // Sums the three duration columns that are positive and records which were positive as
            // letters A, B, C in that order; durations of 300, 0 and 120 give 420 and AC.
            int runAfterTime = 0;
            String runAfterState = "";
            String startTime = cursor.getString(cursor
                    .getColumnIndex("i_start_date"));
            String endTime = cursor.getString(cursor
                    .getColumnIndex("i_end_date"));
            String Startstr = CommonM.getStrTime(startTime);
            String entstr = CommonM.getStrTime(endTime);
            int I_TOTAL_DISTANCE = Integer
                    .parseInt(cursor.getString(cursor.getColumnIndex("i_distance")));
            // A null or empty walking distance counts as 0; the other numeric columns are parsed
            // directly.
            String str = cursor.getString(cursor.getColumnIndex("i_wdistance"));
            if (str == null || str.equals("")) {
                str = "0";
            }
            int I_WALKING_DISTANCE = Integer.parseInt(str);
            int I_RUN_DISTANCE = Integer
                    .parseInt(cursor.getString(cursor.getColumnIndex("i_rdistance")));
            String statisticalCal = cursor.getString(cursor
                    .getColumnIndex("i_calories"));
            String statisticalSpeed = cursor.getString(cursor
                    .getColumnIndex("i_speed"));
            int runtime = Integer.parseInt(cursor
                    .getString(cursor.getColumnIndex("i_sduration")));
            if (runtime > 0) {
                runAfterTime += runtime;
                runAfterState = runAfterState + "A";
            }
            runtime = Integer
                    .parseInt(cursor.getString(cursor.getColumnIndex("i_wduration")));
            if (runtime > 0) {
                runAfterTime += runtime;
                runAfterState = runAfterState + "B";
            }
            runtime = Integer
                    .parseInt(cursor.getString(cursor.getColumnIndex("i_rduration")));
            if (runtime > 0) {
                runAfterTime += runtime;
                runAfterState = runAfterState + "C";
            }
            String strDay = cursor.getString(cursor
                    .getColumnIndex("i_day"));
            String strMon = cursor.getString(cursor
                    .getColumnIndex("i_month"));
            String strYear = cursor.getString(cursor
                    .getColumnIndex("i_year"));
            String strDate = strYear + "-" + strMon + "-" + strDay;
            String startxt = Startstr + "-" + entstr;

            String strlatlog = cursor.getString(cursor
                    .getColumnIndex("i_latlog"));

            String strmovementtype = cursor.getString(cursor
                    .getColumnIndex("i_movement_type"));
            String strmovementtypesub = cursor.getString(cursor
                    .getColumnIndex("i_movement_type_sub"));
            cursor.getString(cursor
                    .getColumnIndex("i_movement_fastest"));

            StatisticalBean statistical = new StatisticalBean();
            statistical
                    .setStatisticalAllKM(String.valueOf(I_TOTAL_DISTANCE));
            // Id is the 1-based row position in ascending order, so with five rows walked backward
            // the ids come out 5, 4, 3, 2, 1.
            statistical.setStatisticalId(cursor.getPosition() + 1);
            statistical.setStatisticalState(runAfterState);
            statistical.setStatisticalTime(startxt);
            statistical.setStatisticalCal(statisticalCal);
            statistical.setStatisticalAllTime(String.valueOf(runAfterTime));
            statistical.setStatisticalMinutes(CommonM
                    .getTimeByStime(runAfterTime));
            statistical.setStatisticalSpeed(statisticalSpeed);
            statistical.setStatisticalwalkingdistance(String
                    .valueOf(I_WALKING_DISTANCE));
            statistical
                    .setStatisticalrundistance(String.valueOf(I_RUN_DISTANCE));
            statistical.setStatisticalmovementlatlng(strlatlog);
            statistical.setStatisticalmovementtype(strmovementtype);
            statistical.setStatisticalmovementtypesub(strmovementtypesub);
            statistical.setStatisticalStartDate(strDate + " " + Startstr);

            // A row whose i_day differs from the previous row closes the current group into
            // substatisticallist and starts a new one with its own title. Rows sharing a day
            // therefore form one group only when they arrive next to each other in this order.
            if (!strDay.equals(newStrDa)) {
                intag++;
                if (statisticallist != null) {
                    substatisticallist.add(statisticallist);
                }
                statisticallist = new ArrayList<StatisticalBean>();
                newStrDa = strDay;
                // Title is the day number, the localized day suffix, a comma and the weekday name
                // from getWeekStr.
                titlelist.add(strDay + this.strDay + "," + getWeekStr(strDate));
                statisticallist.add(statistical);
            } else {
                statisticallist.add(statistical);
            }

        }

        // The last group is never added inside the loop; with three groups the loop adds two, 3 >
        // 2 holds, and the third is added here. With no rows intag is 0 and statisticallist is
        // null, so nothing is added.
        if (substatisticallist != null && statisticallist != null
                && intag > substatisticallist.size()) {
            substatisticallist.add(statisticallist);
        }
        cursor.close();
        if (substatisticallist != null) {
            String str = StatisticalContext.getResources().getString(R.string.qinmeiyoushuju);
            // An empty month shows the localized no-data toast but still refreshes the list so old
            // groups disappear.
            if(substatisticallist.size() <=0){
                Toast.makeText(StatisticalContext, str, Toast.LENGTH_SHORT)
                .show();
            }


            // On reloads the existing adapter gets the new data and every group is expanded again;
            // returning early avoids resetting the adapter and registering the child listener
            // twice.
            if (_adapter != null) {
                _adapter.setChangedData(substatisticallist, titlelist);
                int groupCount = substatisticallist.size();
                for (int i = 0; i < groupCount; i++) {
                    statustucal_listview.expandGroup(i);
                }
                return;
            }
            // First load creates the adapter, hides the group arrow and expands all groups so
            // every record is visible.
            _adapter = new StatisticalAdapter(StatisticalContext,
                    substatisticallist, titlelist);
            statustucal_listview.setGroupIndicator(null);
            statustucal_listview.setAdapter(_adapter);
            int groupCount = substatisticallist.size();
            for (int i = 0; i < groupCount; i++) {
                statustucal_listview.expandGroup(i);
            }
            statustucal_listview
                    .setOnChildClickListener(new OnChildClickListener() {

                        @Override
                        public boolean onChildClick(ExpandableListView parent,
                                                    View v, int groupPosition, int childPosition, long id) {
                            // Reads the field at click time, so the bean comes from the most
                            // recent query's groups.
                            StatisticalBean statistical = substatisticallist
                                    .get(groupPosition).get(childPosition);
                            Intent intent = new Intent();

                            int strTime = 0;
                            int strKm = 0;
                            int strCal = 0;
                            double strSpeed = 0;
                            String strDate = "";

                            // Total time is parsed as a double and truncated to int. Distance and
                            // calories are parsed as int, speed as double, and movement type only
                            // when non-empty, defaulting to 0.
                            strTime = (int) Double.parseDouble(statistical
                                    .getStatisticalAllTime());
                            strKm = Integer.parseInt(statistical
                                    .getStatisticalAllKM());
                            strCal = Integer.parseInt(statistical
                                    .getStatisticalCal());
                            strSpeed = Double.parseDouble(statistical
                                    .getStatisticalSpeed());
                            strDate = statistical.getStatisticalStartDate();
                            int strType =0;
                            if (statistical.getStatisticalmovementtype()!=null && !statistical.getStatisticalmovementtype().equals(""))
                                strType = Integer.parseInt(statistical
									.getStatisticalmovementtype());

                            String strTypeSub = statistical
                                    .getStatisticalmovementtypesub();
                            Log.e("", "----strTime=" + strTime);
                            // Packs the record's values into extras under these keys for
                            // MovementStopActivity.
                            intent.putExtra("strTag", true);
                            intent.putExtra("strTime", strTime);
                            intent.putExtra("strKm", strKm);
                            intent.putExtra("strCal", strCal);
                            intent.putExtra("strSpeed", strSpeed);
                            intent.putExtra("strDate", strDate);
                            intent.putExtra("strType", strType);
                            intent.putExtra("strTypeSub", strTypeSub);
                            intent.putExtra("strLatLog",
                                    statistical.getStatisticalmovementlatlng());
                            Log.e("",
                                    "----="
                                            + statistical
                                            .getStatisticalmovementlatlng());
                            intent.setClass(StatisticalContext,
                                    MovementStopActivity.class);
                            StatisticalContext.startActivity(intent);

                            return true;
                        }
                    });
        }
    }

    /**
     * Only the right header button is handled; it opens StatisticalDataActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                StatisticalContext.startActivity(new Intent(StatisticalContext,
                        StatisticalDataActivity.class));
                break;
            default:
                break;

        }

    }

    /**
     * Parses a yyyy-MM-dd string, which also accepts unpadded month and day, and maps
     * Calendar.DAY_OF_WEEK (1 Sunday through 7 Saturday) to a localized string resource. A parse
     * failure only prints the stack trace. It needs StatisticalContext set by a constructor first.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getWeekStr(String sdate) {
        // 再转换为时间
        Date date = null;
        Calendar c = null;
        String str = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = sdf.parse(sdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c = Calendar.getInstance();
        c.setTime(date);
        // 一周的第几天
        str = c.get(Calendar.DAY_OF_WEEK) + "";
        if ("1".equals(str)) {
            str = StatisticalContext.getString(R.string.xingqiri);
        } else if ("2".equals(str)) {
            str = StatisticalContext.getString(R.string.xingqiyi);
        } else if ("3".equals(str)) {
            str = StatisticalContext.getString(R.string.xingqier);
        } else if ("4".equals(str)) {
            str = StatisticalContext.getString(R.string.xingqisan);
        } else if ("5".equals(str)) {
            str = StatisticalContext.getString(R.string.xingqisi);
        } else if ("6".equals(str)) {
            str = StatisticalContext.getString(R.string.xingqiwu);
        } else if ("7".equals(str)) {
            str = StatisticalContext.getString(R.string.xingqiliu);
        }
        return str;
    }
}
