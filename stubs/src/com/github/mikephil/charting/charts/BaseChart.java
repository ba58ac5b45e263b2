// Stand-in for the chart library, written for this app: the view both charts share. It keeps
// the data and draws one column per x label: stacked bars, scatter circles, value labels and
// the x labels at the bottom. There is no touch, zoom, animation, grid, axis line or legend, so
// those settings are accepted and ignored.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Collections;
import java.util.List;

abstract class BaseChart<D> extends View {
    private static final float X_LABEL_TEXT_SIZE = 10f; // dp
    private static final float GAP = 4f; // dp, between a label and what it labels
    private static final int TEXT_COLOR = Color.DKGRAY;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private D mData;
    /** Extra space around the drawing in dp; only CombinedChart sets it. */
    float mOffsetLeft, mOffsetTop, mOffsetRight, mOffsetBottom;
    // Layout of the current onDraw pass, in px
    private float mDensity, mLeft, mColumn, mZeroY, mScale;

    BaseChart(Context context) {
        super(context);
    }

    public void setData(D data) {
        mData = data;
        invalidate();
    }

    public D getData() {
        return mData;
    }

    public void setDescription(String description) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** Only redraws. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** Draws the given data; either data may be null. */
    void drawChart(Canvas canvas, List<String> xLabels, BarData barData, ScatterData scatterData) {
        mDensity = getResources().getDisplayMetrics().density;
        List<BarDataSet> barSets = barData == null
                ? Collections.<BarDataSet>emptyList() : barData.getDataSets();
        List<ScatterDataSet> dotSets = scatterData == null
                ? Collections.<ScatterDataSet>emptyList() : scatterData.getDataSets();

        // Columns, largest absolute stacked total or y value, and the room labels need
        int columns = xLabels == null ? 0 : xLabels.size();
        float max = 0;
        boolean negative = false;
        float barLabelRoom = 0;
        float dotRoom = 0;
        for (BarDataSet set : barSets) {
            for (BarEntry entry : set.getYVals()) {
                columns = Math.max(columns, entry.getXIndex() + 1);
                float up = 0;
                float down = 0;
                for (float val : entry.getVals()) {
                    up += Math.max(val, 0);
                    down -= Math.min(val, 0);
                }
                max = Math.max(max, Math.max(up, down));
                negative |= down > 0;
                if (set.isDrawValuesEnabled()) {
                    setTextSize(set.getValueTextSize());
                    float room = entry.getVals().length * lineHeight() + GAP * mDensity;
                    barLabelRoom = Math.max(barLabelRoom, room);
                }
            }
        }
        for (ScatterDataSet set : dotSets) {
            for (Entry entry : set.getYVals()) {
                columns = Math.max(columns, entry.getXIndex() + 1);
                max = Math.max(max, Math.abs(entry.getVal()));
                negative |= entry.getVal() < 0;
            }
            setTextSize(set.getValueTextSize());
            float textRoom = set.isDrawValuesEnabled() ? lineHeight() / 2 : 0;
            dotRoom = Math.max(dotRoom, Math.max(set.getScatterShapeSize() / 2, textRoom));
        }

        // Plot area, with the zero line at its bottom or, with negative values, in its middle
        setTextSize(X_LABEL_TEXT_SIZE);
        mLeft = mOffsetLeft * mDensity;
        float right = getWidth() - mOffsetRight * mDensity;
        float top = mOffsetTop * mDensity + Math.max(barLabelRoom, dotRoom);
        float bottom = getHeight() - mOffsetBottom * mDensity - lineHeight() - GAP * mDensity
                - dotRoom;
        if (columns == 0 || right <= mLeft || bottom <= top) {
            return;
        }
        mColumn = (right - mLeft) / columns;
        mZeroY = negative ? (top + bottom) / 2 : bottom;
        mScale = (mZeroY - top) / (max == 0 ? 1 : max);

        drawXLabels(canvas, xLabels, getHeight() - mOffsetBottom * mDensity - mPaint.descent());
        for (int s = 0; s < barSets.size(); s++) {
            drawBars(canvas, barSets.get(s), s);
        }
        for (int s = 0; s < dotSets.size(); s++) {
            drawDots(canvas, dotSets.get(s), s);
        }
    }

    /** Draws every n-th label, n chosen so that neighbours keep a gap between them. */
    private void drawXLabels(Canvas canvas, List<String> labels, float baseline) {
        if (labels == null) {
            return;
        }
        mPaint.setColor(TEXT_COLOR);
        mPaint.setTextAlign(Paint.Align.LEFT);
        float widest = 0;
        for (String label : labels) {
            widest = Math.max(widest, mPaint.measureText(label));
        }
        int step = Math.max(1, (int) Math.ceil((widest + 2 * GAP * mDensity) / mColumn));
        for (int i = 0; i < labels.size(); i += step) {
            float width = mPaint.measureText(labels.get(i));
            float x = mLeft + (i + 0.5f) * mColumn - width / 2;
            canvas.drawText(labels.get(i), Math.max(0, Math.min(x, getWidth() - width)),
                    baseline, mPaint);
        }
    }

    /** Draws the stacked bars of one set, their labels stacked above the bar tops. */
    private void drawBars(Canvas canvas, BarDataSet set, int setIndex) {
        float barWidth = mColumn * (1 - set.getBarSpace());
        setTextSize(set.getValueTextSize());
        mPaint.setTypeface(set.getValueTypeface());
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (BarEntry entry : set.getYVals()) {
            float x = mLeft + (entry.getXIndex() + set.getBarSpace() / 2) * mColumn;
            float[] vals = entry.getVals();
            float up = mZeroY;
            float down = mZeroY;
            mPaint.setAntiAlias(false); // so that touching bars and segments show no seams
            for (int i = 0; i < vals.length; i++) {
                float height = Math.abs(vals[i]) * mScale;
                mPaint.setColor(set.getColor(i));
                if (vals[i] >= 0) {
                    canvas.drawRect(x, up - height, x + barWidth, up, mPaint);
                    up -= height;
                } else {
                    canvas.drawRect(x, down, x + barWidth, down + height, mPaint);
                    down += height;
                }
            }
            mPaint.setAntiAlias(true);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            // The last stack slot, drawn on top, gets the label nearest to the bar
            mPaint.setColor(TEXT_COLOR);
            float baseline = up - GAP * mDensity - mPaint.descent();
            for (int i = vals.length - 1; i >= 0; i--) {
                String text = format(set.getValueFormatter(), vals[i], entry, setIndex);
                if (text != null && !text.isEmpty()) {
                    canvas.drawText(text, x + barWidth / 2, baseline, mPaint);
                    baseline -= lineHeight();
                }
            }
        }
    }

    /** Draws one set's entries as filled circles, each with its label to the right. */
    private void drawDots(Canvas canvas, ScatterDataSet set, int setIndex) {
        float radius = set.getScatterShapeSize() / 2;
        setTextSize(set.getValueTextSize());
        mPaint.setTypeface(Typeface.DEFAULT);
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (Entry entry : set.getYVals()) {
            float x = mLeft + (entry.getXIndex() + 0.5f) * mColumn;
            float y = mZeroY - entry.getVal() * mScale;
            mPaint.setColor(set.getColor(0));
            canvas.drawCircle(x, y, radius, mPaint);
            String text = set.isDrawValuesEnabled()
                    ? format(set.getValueFormatter(), entry.getVal(), entry, setIndex) : null;
            if (text != null && !text.isEmpty()) {
                mPaint.setColor(TEXT_COLOR);
                canvas.drawText(text, x + radius + GAP * mDensity,
                        y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
            }
        }
    }

    private String format(ValueFormatter formatter, float value, Entry entry, int setIndex) {
        return formatter == null ? String.format("%.1f", value)
                : formatter.getFormattedValue(value, entry, setIndex, mViewPortHandler);
    }

    private void setTextSize(float dp) {
        mPaint.setTextSize(dp * mDensity);
    }

    private float lineHeight() {
        return mPaint.descent() - mPaint.ascent();
    }
}
