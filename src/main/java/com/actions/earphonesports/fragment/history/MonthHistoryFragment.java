/*
 * Shows this month's totals and a bar chart with one bar per day of the current month. onCreate
 * creates the DAO, the statistics helper and the day labels "1" to "31". It also records how many
 * days the current month has and loads the user profile. onCreateView sets the helper to the MONTH
 * range, computes statistics from the user's weight and step width, fills the text views and
 * builds the chart. The day count set in onCreate decides how many labels and values setChartData
 * takes.
 */
package com.actions.earphonesports.fragment.history;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actions.earphonesports.R;
import com.actions.earphonesports.app.SwipeActivity;
import com.actions.earphonesports.data.User;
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

public class MonthHistoryFragment extends BaseFragment {

    private User mUserInfo;
    private SwipeActivity mSwipeActivity;
    private SportsDataDao mSportsDataDao;
    private StatisticalDataHelper mStatisticalDataHelper;
    /**
     * Day labels "1" through "31"; only the first mXLabelNum entries are ever used.
     */
    protected String[] mMonthDays;
    private int mXLabelNum;

    private BarChart mChart;
    private TextView mTextViewTotalTime;
    private TextView mTextViewTotalHeat;
    private TextView mTextViewTotalDistance;
    private TextView mTextViewTotalSteps;

    private Typeface mTf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSwipeActivity = (SwipeActivity) getActivity();
        mSportsDataDao = new SportsDataDao(mSwipeActivity);
        mStatisticalDataHelper = new StatisticalDataHelper(mSportsDataDao);
        initMonthDays();
        // Number of days in the current month per the default Calendar, from 28 to 31, e.g. 30 for
        // a 30-day month. It is computed once here, so a fragment that lives into the next month
        // keeps the old count.
        mXLabelNum = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        mUserInfo = User.getInstance(mSwipeActivity);
    }

    private void initMonthDays() {
        mMonthDays = new String[31];
        // The loop counts from 1 so that index 0 holds "1" and index 30 holds "31".
        for (int i = 1 ; i <= mMonthDays.length; i++) {
            mMonthDays[i - 1] = Integer.toString(i);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_month_layout, container, false);

        mChart = (BarChart) rootView.findViewById(R.id.monthChart);
        mTextViewTotalDistance = (TextView) rootView
                .findViewById(R.id.month_total_distance);
        mTextViewTotalHeat = (TextView) rootView.findViewById(R.id.month_total_heat);
        mTextViewTotalSteps = (TextView) rootView.findViewById(R.id.month_total_steps);
        mTextViewTotalTime = (TextView) rootView.findViewById(R.id.month_total_time);

        // MONTH is set just before statistics are requested, since the helper's result depends on
        // its range.
        mStatisticalDataHelper.setTimeRange(TimeRange.MONTH);
        StatisticalData statisticalData = mStatisticalDataHelper.getStatisticalData();
        // Totals are derived from the user's weight and step width before the views read them.
        statisticalData.calculate(mUserInfo.weight, mUserInfo.stepWidth);
        initDataView(statisticalData);
        initChartView(statisticalData);
        return rootView;
    }

    private void initChartView(StatisticalData statisticalData) {
        mChart.setDescription("");
        mChart.setMaxVisibleValueCount(60);
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);
        mChart.setDrawGridBackground(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        // One label is skipped between drawn ones, so days 1, 3, 5 and so on are labelled.
        xAxis.setLabelsToSkip(1);

        mChart.getAxisLeft().setDrawAxisLine(true);
        mChart.getAxisRight().setDrawGridLines(true);
        mChart.getAxisRight().setDrawAxisLine(false);
        mChart.getAxisRight().setDrawGridLines(false);

        // Both axes animate in over 2500 ms.
        mChart.animateXY(2500, 2500);

        Legend l = mChart.getLegend();
        l.setEnabled(false);

        // The data must exist before the getData() calls below, since getData() returns what
        // setChartData assigned.
        setChartData(statisticalData);
        mChart.getData().setHighlightEnabled(false); 
        mChart.getData().setDrawValues(false); 
    }

    
    private void initDataView(StatisticalData statisticalData) {
        mTextViewTotalTime.setText(Utils.transformTimeToString(statisticalData.getTimes()));
        // Heat is formatted with two decimals and the calorie unit, e.g. 3.456 becomes "3.46"; the
        // default locale decides the separator.
        mTextViewTotalHeat
                .setText(String.format("%.2f", statisticalData.getHeat())
                 + getString(R.string.calorie_unit));
        mTextViewTotalDistance.setText(Utils.transformDistanceToString(mSwipeActivity,
                statisticalData.getDistance()));
        // Steps are shown as a whole number followed by the localized step unit.
        mTextViewTotalSteps.setText(String.format("%d", statisticalData.getSteps())
                + getString(R.string.step_unit));
    }
    
    
    private void initTabView() {

    }
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void setChartData(StatisticalData statisticalData) {

        // Entry i of this list is the value for day i+1; it must hold at least mXLabelNum entries,
        // or get throws IndexOutOfBoundsException.
        List<Integer> yValueList = statisticalData.getYValueList();
        ArrayList<String> xVals = new ArrayList<String>();
        
        // Labels are cut to the month's length, e.g. "1" through "28" for a 28-day month.
        for (int i = 0; i < mXLabelNum; i++) {
            xVals.add(mMonthDays[i]);
        }

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        for (int i = 0; i < mXLabelNum; i++) {
            // Using x index i keeps each bar aligned with the day label at the same position.
            yVals1.add(new BarEntry(yValueList.get(i), i));
        }

        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        // 35 percent of each slot is left as space between bars.
        set1.setBarSpacePercent(35f);

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);

        mChart.setData(data);
    }

}
