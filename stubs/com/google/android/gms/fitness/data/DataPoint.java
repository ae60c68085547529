// Stand-in for Google Fit's data point: one reading of a data type over a time interval, with a
// value for each field of the type. Built with DataPoint.builder(type).setTimeInterval(...).setField(...).
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataType dataType;
    private final long startNanos;
    private final long endNanos;
    private final Map<Field, Value> values;

    private DataPoint(Builder builder) {
        dataType = builder.dataType;
        startNanos = builder.startNanos;
        endNanos = builder.endNanos;
        values = new HashMap<>(builder.values);
    }

    public static Builder builder(DataType dataType) {
        return new Builder(dataType);
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public Value getValue(Field field) {
        return values.get(field);
    }

    public static final class Builder {
        private final DataType dataType;
        private long startNanos;
        private long endNanos;
        private final Map<Field, Value> values = new HashMap<>();

        private Builder(DataType dataType) {
            this.dataType = dataType;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            startNanos = unit.toNanos(startTime);
            endNanos = unit.toNanos(endTime);
            return this;
        }

        public Builder setField(Field field, float value) {
            if (!dataType.getFields().contains(field)) {
                throw new IllegalArgumentException(field.getName() + " is not a field of " + dataType.getName());
            }
            values.put(field, new Value(value));
            return this;
        }

        /** Every field of the data type must have been set. */
        public DataPoint build() {
            if (!values.keySet().containsAll(dataType.getFields())) {
                throw new IllegalStateException("Every field of " + dataType.getName() + " needs a value");
            }
            return new DataPoint(this);
        }
    }
}
