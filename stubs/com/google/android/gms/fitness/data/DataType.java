// Stand-in for Google Fit's data type: a name and its fields (the heart rate and blood pressure
// summaries).
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.List;

public final class DataType {
    /**
     * Fit's real heart rate summary also holds max and min fields.
     */
    public static final DataType AGGREGATE_HEART_RATE_SUMMARY =
            new DataType("com.google.heart_rate.summary", Field.FIELD_AVERAGE);
    public static final DataType AGGREGATE_BLOOD_PRESSURE_SUMMARY =
            new DataType("com.google.blood_pressure.summary", Field.FIELD_BLOOD_PRESSURE_SYSTOLIC_AVERAGE,
                    Field.FIELD_BLOOD_PRESSURE_DIASTOLIC_AVERAGE);

    private final String name;
    private final List<Field> fields;

    private DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Arrays.asList(fields);
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }
}
