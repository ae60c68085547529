// Stand-in for MPAndroidChart's y axis and the side a series is plotted against.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT
    }
}
