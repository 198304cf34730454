/*
 * Shows lifetime totals and a bar chart built from every stored sports record. onCreate creates
 * the DAO, a statistics helper that reads through it, and the user profile. onCreateView then
 * picks a time range from the span between the first and last records and has the helper compute
 * totals from the user's weight and step width. That single StatisticalData fills four text views
 * and the chart. The DAO, helper and profile are created in onCreate, so onCreate must run before
 * onCreateView uses them.
 */
package com.actions.earphonesports.fragment.history;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actions.earphonesports.R;
import com.actions.earphonesports.app.SwipeActivity;
import com.actions.earphonesports.data.User;
import com.actions.earphonesports.data.history.HistorySportsData;
import com.actions.earphonesports.data.history.SportsDataDao;
import com.actions.earphonesports.data.history.StatisticalDataHelper;
import com.actions.earphonesports.data.history.StatisticalDataHelper.StatisticalData;
import com.actions.earphonesports.data.history.StatisticalDataHelper.TimeRange;
import com.actions.earphonesports.fragment.BaseFragment;
import com.actions.earphonesports.utils.Utils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AllHistoryFragment extends BaseFragment {

    /**
     * Tag taken from the class's simple name, so log lines carry the current class name.
     */
    private static final String TAG = AllHistoryFragment.class.getSimpleName();

    private User mUserInfo;
    private SwipeActivity mSwipeActivity;
    private SportsDataDao mSportsDataDao;
    private StatisticalDataHelper mStatisticalDataHelper;

    private BarChart mChart;
    private TextView mTextViewTotalTime;
    private TextView mTextViewTotalHeat;
    private TextView mTextViewTotalDistance;
    private TextView mTextViewTotalSteps;

    private Typeface mTf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The host activity is cast to SwipeActivity, so attaching this fragment to any other
        // activity throws ClassCastException here; it also serves as the Context for the DAO, the
        // user lookup and distance formatting.
        mSwipeActivity = (SwipeActivity) getActivity();
        mSportsDataDao = new SportsDataDao(mSwipeActivity);
        // The helper reads records through this DAO; its time range is only set later, in
        // onCreateView, right before statistics are requested.
        mStatisticalDataHelper = new StatisticalDataHelper(mSportsDataDao);
        // The profile's weight and stepWidth are the inputs that calculate uses in onCreateView.
        mUserInfo = User.getInstance(mSwipeActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_history_all_layout, container, false);

        mTextViewTotalDistance = (TextView) rootView
                .findViewById(R.id.all_total_distance);
        mTextViewTotalHeat = (TextView) rootView.findViewById(R.id.all_total_heat);
        mTextViewTotalSteps = (TextView) rootView.findViewById(R.id.all_total_steps);
        mTextViewTotalTime = (TextView) rootView.findViewById(R.id.all_total_time);
        mChart = (BarChart) rootView.findViewById(R.id.allChart);

        // The range has to be set before getStatisticalData, because the helper's result depends
        // on it.
        mStatisticalDataHelper.setTimeRange(getAllDataTimeRange());
        StatisticalData statisticalData = mStatisticalDataHelper.getStatisticalData();
        // calculate derives the totals that initDataView shows, so it has to run before both init
        // calls.
        statisticalData.calculate(mUserInfo.weight, mUserInfo.stepWidth);
        initDataView(statisticalData);
        initChartView(statisticalData);

        return rootView;
    }

    private void initChartView(StatisticalData statisticalData) {
        mChart.setDescription("");
        // Value labels would only be drawn while fewer than 60 entries are visible; drawing of
        // values is switched off entirely once data is set.
        mChart.setMaxVisibleValueCount(60);
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);
        mChart.setDrawGridBackground(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);

        mChart.getAxisLeft().setDrawAxisLine(true);
        mChart.getAxisLeft().setDrawGridLines(true);

        mChart.getAxisRight().setDrawAxisLine(false);
        mChart.getAxisRight().setDrawGridLines(false);

        // Both axes animate in over 2500 ms.
        mChart.animateXY(2500, 2500);

        Legend l = mChart.getLegend();
        l.setEnabled(false);

        // The chart data must be set before the calls below, because getData() is what they
        // operate on and it has no BarData until setData runs.
        setData(statisticalData);
        mChart.getData().setHighlightEnabled(false);
        mChart.getData().setDrawValues(false);
    }

    private void initDataView(StatisticalData statisticalData) {
        mTextViewTotalTime.setText(Utils.transformTimeToString(statisticalData.getTimes()));
        // Heat is shown with two decimals and the localized calorie unit, e.g. 12.345 becomes
        // "12.35" plus the unit; the default locale decides the decimal separator.
        mTextViewTotalHeat
                .setText(String.format("%.2f", statisticalData.getHeat())
                        + getString(R.string.calorie_unit));
        mTextViewTotalDistance.setText(Utils.transformDistanceToString(mSwipeActivity,
                statisticalData.getDistance()));
        // Steps are printed as a plain integer followed by the step unit, e.g. 4200 becomes "4200"
        // plus the unit.
        mTextViewTotalSteps.setText(String.format("%d", statisticalData.getSteps())
                + getString(R.string.step_unit));
    }

    private void initTabView() {

    }
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void setData(StatisticalData statisticalData) {
        // The helper supplies the labels, and one bar is built per label; the Y list must hold at
        // least as many entries as there are labels, or get throws IndexOutOfBoundsException.
        List<String> xVals = statisticalData.getXLabels();

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        for (int i = 0; i < xVals.size(); i++) {
            // Each value is paired with x index i, so bar i sits above label i.
            yVals1.add(new BarEntry(statisticalData.getYValueList().get(i), i));
        }

        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        // 35 percent of each bar's slot is left empty as spacing between bars.
        set1.setBarSpacePercent(35f);

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);
        mChart.setData(data);

    }

    /**
     * Returns YEAR when the stored data spans at most 365 days and MOREYEAR when it spans more;
     * with no records at all it falls back to YEAR.
     */
    private TimeRange getAllDataTimeRange() {
        // The first record supplies the start of the span and the last record its end.
        HistorySportsData firstData = mSportsDataDao.queryForFirst();
        HistorySportsData lastData = mSportsDataDao.queryForLast();

        if (firstData == null) {
            return TimeRange.YEAR;
        } else {
            Calendar calendarBegin = Calendar.getInstance();
            calendarBegin.setTimeInMillis(firstData.beginTime);
            // The start is moved back to day 1 of its month, with the time of day kept. For
            // example, if the first record is on the 20th and the last ends 350 days later, the
            // span becomes 369 days, which gives MOREYEAR.
            calendarBegin.set(Calendar.DAY_OF_MONTH, 1);
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTimeInMillis(lastData.endTime);
            // Integer division drops partial days, so a span of 365.9 days counts as 365 and still
            // yields YEAR.
            long days = (calendarEnd.getTimeInMillis() - calendarBegin.getTimeInMillis())
                    / DateUtils.DAY_IN_MILLIS;
            if (days <= 365) {
                Log.d(TAG, "TimeRange.YEAR");
                return TimeRange.YEAR;
            } else {
                Log.d(TAG, "TimeRange.MOREYEAR");
                return TimeRange.MOREYEAR;
            }
        }
    }
}
