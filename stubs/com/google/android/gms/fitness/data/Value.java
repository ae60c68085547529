// Stand-in for Google Fit's field value: a float reading whose text is the number.
package com.google.android.gms.fitness.data;

public final class Value {
    private final float value;

    Value(float value) {
        this.value = value;
    }

    public float asFloat() {
        return value;
    }

    @Override
    public String toString() {
        return Float.toString(value);
    }
}
