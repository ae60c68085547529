// Stand-in for Google Fit's history client: an in-memory store of data points. insertData adds a
// reading; readData answers, as a completed Task, the readings of a data type whose start time
// falls in [startTime, endTime), oldest first.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    private final List<DataPoint> points = new ArrayList<>();

    HistoryClient() {
    }

    public synchronized Task<Void> insertData(DataPoint point) {
        points.add(point);
        return Tasks.forResult(null);
    }

    public synchronized Task<List<DataPoint>> readData(DataType dataType, long startTime, long endTime, TimeUnit unit) {
        long start = unit.toNanos(startTime);
        long end = unit.toNanos(endTime);
        List<DataPoint> found = new ArrayList<>();
        for (DataPoint point : points) {
            long time = point.getStartTime(TimeUnit.NANOSECONDS);
            if (point.getDataType() == dataType && time >= start && time < end) found.add(point);
        }
        found.sort(Comparator.comparingLong(p -> p.getStartTime(TimeUnit.NANOSECONDS)));
        return Tasks.forResult(found);
    }
}
