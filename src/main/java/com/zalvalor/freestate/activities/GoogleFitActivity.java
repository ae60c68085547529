/*
 * Shows a status text while two Google Fit history reads run one after the other, blood pressure
 * first and then heart rate, each covering the 30 days up to now. Both result sets go into the
 * singleton only after the second read succeeds. myVitals.batchSync is then called if that screen
 * is registered, and this screen closes.
 */
package com.zalvalor.freestate.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

/**
 * Reads the last 30 days of blood pressure and heart rate from Google Fit into the singleton, then
 * has the vitals screen send them to the server.
 */
public class GoogleFitActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setPadding(32, 32, 32, 32);
        status.setText("Reading your Google Fit history...");
        setContentView(status);

        long end = System.currentTimeMillis();
        // 30 days back from end: 30 × 86,400,000 = 2,592,000,000 ms.
        long start = end - TimeUnit.DAYS.toMillis(30);
        HistoryClient history = Fitness.getHistoryClient(this);
        // Cleared before the reads, so the lists hold only this run's points.
        dataSingleton.getInstance().bloodPressurePoints.clear();
        dataSingleton.getInstance().heartRatePoints.clear();
        // The heart-rate read starts inside the first read's success listener, and only success
        // listeners are attached; the lists fill and the screen finishes only when both reads
        // succeed.
        history.readData(DataType.AGGREGATE_BLOOD_PRESSURE_SUMMARY, start, end, TimeUnit.MILLISECONDS)
                .addOnSuccessListener(bloodPressure -> history.readData(DataType.AGGREGATE_HEART_RATE_SUMMARY, start, end, TimeUnit.MILLISECONDS)
                        .addOnSuccessListener(heartRate -> {
                            dataSingleton.getInstance().bloodPressurePoints.addAll(bloodPressure);
                            dataSingleton.getInstance().heartRatePoints.addAll(heartRate);
                            if (dataSingleton.getInstance().myVitals != null) {
                                dataSingleton.getInstance().myVitals.batchSync();
                            }
                            finish();
                        }));
    }
}
