/*
 * Shows today's totals and a 24-bar chart with one bar per hour. onCreate creates the DAO and a
 * statistics helper fixed to the DAY range, then loads the user profile and sets the bar count to
 * 24. onCreateView computes the statistics from the user's weight and step width, builds the chart
 * and then fills the four text views. Both the chart and the text views read the same
 * StatisticalData, so calculate has to run before either of them.
 */
package com.actions.earphonesports.fragment.history;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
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
import java.util.List;

public class TodayHistoryFragment extends BaseFragment {

    /**
     * Fixed tag string used by the lifecycle log lines.
     */
    private static final String TAG = "TodayHistoryFragment";

    private User mUserInfo;
    private SwipeActivity mSwipeActivity;
    private SportsDataDao mSportsDataDao;
    private StatisticalDataHelper mStatisticalDataHelper;

    private BarChart mChart;
    private TextView mTextViewTodayTotalTime;
    private TextView mTextViewTodayTotalHeat;
    private TextView mTextViewTodayTotalDistance;
    private TextView mTextViewTodayTotalSteps;

    private Typeface mTf;
    /**
     * Hour labels for the chart; index i names hour i, from "0:00" to "23:00".
     */
    protected String[] mTimePeriod = new String[] {
            "0:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00",
            "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00",
            "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"
    };
    private int mXLabelNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mSwipeActivity = (SwipeActivity) getActivity();

        mSportsDataDao = new SportsDataDao(mSwipeActivity);
        mStatisticalDataHelper = new StatisticalDataHelper(mSportsDataDao);
        // The range is set once here rather than in onCreateView, so every view rebuilt from this
        // fragment reuses DAY.
        mStatisticalDataHelper.setTimeRange(TimeRange.DAY);

        mUserInfo = User.getInstance(mSwipeActivity);
        // Matches the 24 entries of mTimePeriod; a larger count would run past the end of that
        // array in setChartData.
        mXLabelNum = 24;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_history_today_layout, container, false);

        mTextViewTodayTotalDistance = (TextView) rootView
                .findViewById(R.id.today_total_distance);
        mTextViewTodayTotalHeat = (TextView) rootView.findViewById(R.id.today_total_heat);
        mTextViewTodayTotalSteps = (TextView) rootView.findViewById(R.id.today_total_steps);
        mTextViewTodayTotalTime = (TextView) rootView.findViewById(R.id.today_total_time);
        mChart = (BarChart) rootView.findViewById(R.id.todayChart);

        // The helper already holds the DAY range from onCreate, so statistics can be requested
        // directly.
        StatisticalData todayStatisticalData = mStatisticalDataHelper.getStatisticalData();
        todayStatisticalData.calculate(mUserInfo.weight, mUserInfo.stepWidth);

        initChartView(todayStatisticalData);
        initDataView(todayStatisticalData);
        return rootView;
    }

    private void initChartView(StatisticalData todayStatisticalData) {
        mChart.setDrawGridBackground(false);
        mChart.setDescription("");
        mChart.setMaxVisibleValueCount(60);
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setDrawAxisLine(true);
        // Five labels are skipped between drawn ones, so only 0:00, 6:00, 12:00 and 18:00 are
        // shown.
        xAxis.setLabelsToSkip(5);
        xAxis.setDrawGridLines(false);

        mChart.getAxisLeft().setDrawGridLines(true);
        mChart.getAxisRight().setDrawGridLines(false);

        // Chart data is set before the animation and before the getData() calls, which need
        // getData() to be non-null.
        setChartData(todayStatisticalData);

        // Both axes animate in over 2000 ms, after the data is in place.
        mChart.animateXY(2000, 2000);

        Legend l = mChart.getLegend();
        l.setEnabled(false);
        mChart.getData().setHighlightEnabled(false); 
        mChart.getData().setDrawValues(false); 
        mChart.getAxisRight().setDrawAxisLine(false);
    }

    private void initDataView(StatisticalData statisticalData) {
        mTextViewTodayTotalTime.setText(Utils.transformTimeToString(statisticalData.getTimes()));
        // Heat is shown with two decimals and the calorie unit, e.g. 0.5 becomes "0.50"; the
        // default locale decides the separator.
        mTextViewTodayTotalHeat
                .setText(String.format("%.2f", statisticalData.getHeat())
                 + getString(R.string.calorie_unit));
        mTextViewTodayTotalDistance.setText(Utils.transformDistanceToString(mSwipeActivity,
                statisticalData.getDistance()));
        // The step count is printed as an integer followed by the step unit.
        mTextViewTodayTotalSteps.setText(String.format("%d", statisticalData.getSteps())
                + getString(R.string.step_unit));
    }
    
    
    private void initTabView() {

    }
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    private void setChartData(StatisticalData statisticalData) {

        // Entry i holds the value for hour i; the list must have at least 24 entries, or get
        // throws IndexOutOfBoundsException.
        List<Integer> todayDataList = statisticalData.getYValueList();

        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < mXLabelNum; i++) {
            xVals.add(mTimePeriod[i]);
        }

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        for (int i = 0; i < mXLabelNum; i++) {
            // x index i places each bar under the hour label at the same position.
            yVals1.add(new BarEntry(todayDataList.get(i), i));
        }

        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        // 35 percent of each bar's slot is left empty as spacing.
        set1.setBarSpacePercent(35f);
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);
        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);
        mChart.setData(data);
    }
}
