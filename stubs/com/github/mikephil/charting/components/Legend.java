// Stand-in for MPAndroidChart's legend: where the series labels are drawn.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendPosition {
        ABOVE_CHART_CENTER
    }

    private LegendPosition position = LegendPosition.ABOVE_CHART_CENTER;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }
}
