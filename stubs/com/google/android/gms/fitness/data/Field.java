// Stand-in for Google Fit's data field: a named value of a data type (the summary averages the
// app reads).
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_AVERAGE = new Field("average");
    public static final Field FIELD_BLOOD_PRESSURE_SYSTOLIC_AVERAGE = new Field("blood_pressure_systolic_average");
    public static final Field FIELD_BLOOD_PRESSURE_DIASTOLIC_AVERAGE = new Field("blood_pressure_diastolic_average");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
