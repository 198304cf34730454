/*
 * Replacement of MPAndroidChart's BarChart (no registry serves the library): draws one bar an entry,
 * scaled to the largest value, with the x labels, axis and grid lines asked for; nothing else.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mLeft = new YAxis();
    private final YAxis mRight = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData mData;

    public BarChart(Context context) { this(context, null); }

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setData(BarData data) { mData = data; invalidate(); }

    public BarData getData() { return mData; }

    public XAxis getXAxis() { return mXAxis; }

    public YAxis getAxisLeft() { return mLeft; }

    public YAxis getAxisRight() { return mRight; }

    /**
     * A fresh Legend is made on each call and nothing reads it, unlike MPAndroidChart, whose chart
     * keeps one Legend and draws it.
     */
    public Legend getLegend() { return new Legend(); }

    // Not drawn here: description, values, grid background, shadows; no zoom, no animation.
    public void setDescription(String description) { }

    public void setMaxVisibleValueCount(int count) { }

    public void setDrawGridBackground(boolean enabled) { }

    public void setDrawBarShadow(boolean enabled) { }

    public void setPinchZoom(boolean enabled) { }

    public void animateXY(int durationMillisX, int durationMillisY) { }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this chart draws nothing at all, whereas MPAndroidChart's chart shows its
        // no-data text instead.
        if (mData == null) {
            return;
        }
        float dp = getResources().getDisplayMetrics().density, text = 10 * dp, max = 4;
        mPaint.setTextSize(text);
        for (BarDataSet set : mData.dataSets) {
            for (BarEntry e : set.entries) {
                max = Math.max(max, (float) Math.ceil(e.val / 4) * 4); // 4 whole grid steps
            }
        }
        float left = getPaddingLeft() + mPaint.measureText("" + (int) max) + 6 * dp;
        float right = getWidth() - getPaddingRight() - 6 * dp;
        float top = getPaddingTop() + text;
        float bottom = getHeight() - getPaddingBottom() - text - 6 * dp;

        mPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= 4; i++) {
            float y = bottom - (bottom - top) * i / 4;
            mPaint.setColor(Color.LTGRAY);
            if (mLeft.drawGridLines || mRight.drawGridLines) {
                canvas.drawLine(left, y, right, y, mPaint);
            }
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText("" + (int) max * i / 4, left - 3 * dp, y + text / 3, mPaint);
        }

        int n = mData.xVals.size();
        float slot = (right - left) / Math.max(n, 1);
        mPaint.setColor(Color.rgb(66, 165, 245));
        for (BarDataSet set : mData.dataSets) {
            float width = slot * (1 - set.barSpace);
            for (BarEntry e : set.entries) {
                float x = left + slot * e.xIndex + (slot - width) / 2;
                canvas.drawRect(x, bottom - (bottom - top) * e.val / max, x + width, bottom, mPaint);
            }
        }

        int skip = mXAxis.skip;
        if (skip < 0) {
            float widest = 0;
            for (String label : mData.xVals) {
                widest = Math.max(widest, mPaint.measureText(label));
            }
            widest += mXAxis.space * mPaint.measureText("h");
            skip = Math.max(0, (int) Math.ceil(widest / slot) - 1);
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i += skip + 1) {
            float x = left + slot * (i + 0.5f);
            mPaint.setColor(Color.LTGRAY);
            if (mXAxis.drawGridLines) {
                canvas.drawLine(x, top, x, bottom, mPaint);
            }
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(mData.xVals.get(i), x, bottom + text + 3 * dp, mPaint);
        }

        mPaint.setColor(Color.GRAY);
        if (mXAxis.drawAxisLine) {
            canvas.drawLine(left, bottom, right, bottom, mPaint);
        }
        if (mLeft.drawAxisLine) {
            canvas.drawLine(left, top, left, bottom, mPaint);
        }
        if (mRight.drawAxisLine) {
            canvas.drawLine(right, top, right, bottom, mPaint);
        }
    }
}
