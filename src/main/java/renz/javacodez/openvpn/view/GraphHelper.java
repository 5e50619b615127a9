package renz.javacodez.openvpn.view;

import android.content.Context;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

import renz.javacodez.openvpn.R;

/**
 * Draws StoredData's download and upload windows on the traffic chart.
 */
public class GraphHelper {
    private static GraphHelper helper;
    private Context context;
    private int color;
    private LineChart chart;

    public static synchronized GraphHelper getHelper() {
        if (helper == null) {
            helper = new GraphHelper();
        }
        return helper;
    }

    public GraphHelper with(Context context) {
        this.context = context;
        return this;
    }

    public GraphHelper color(int color) {
        this.color = color;
        return this;
    }

    public GraphHelper chart(LineChart chart) {
        this.chart = chart;
        return this;
    }

    public void start() {
        if (chart == null) {
            return;
        }
        chart.setData(new LineData(dataSet(StoredData.downloadList, "Download", color),
                dataSet(StoredData.uploadList, "Upload", context.getColor(R.color.primary))));
        chart.invalidate();
    }

    public void stop() {
        if (chart != null) {
            chart.clear();
        }
    }

    private LineDataSet dataSet(List<Long> values, String label, int lineColor) {
        Long[] window = values.toArray(new Long[0]);
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < window.length; i++) {
            entries.add(new Entry(i, window[i]));
        }
        LineDataSet set = new LineDataSet(entries, label);
        set.setColor(lineColor);
        return set;
    }
}
