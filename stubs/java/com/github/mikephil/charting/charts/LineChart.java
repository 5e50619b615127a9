/*
 * Stand-in for the chart library's LineChart (not served by a registry here): a view that draws
 * each data set of its LineData as a plain polyline, scaled to the view.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this stub draws nothing, where the library shows a no-data text.
        if (data == null) {
            return;
        }
        // Scales from zero to the largest x and y, at least 1, without the library's axes.
        float maxX = 1, maxY = 1;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getValues()) {
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        paint.setStrokeWidth(3);
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            List<Entry> values = set.getValues();
            for (int i = 1; i < values.size(); i++) {
                Entry a = values.get(i - 1), b = values.get(i);
                canvas.drawLine(a.getX() / maxX * getWidth(), getHeight() - a.getY() / maxY * getHeight(),
                        b.getX() / maxX * getWidth(), getHeight() - b.getY() / maxY * getHeight(), paint);
            }
        }
    }
}
