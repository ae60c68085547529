// Stand-in for MPAndroidChart's x axis: label rotation and position.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        BOTTOM
    }

    private float labelRotationAngle;
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }

    public void setLabelRotationAngle(float labelRotationAngle) {
        this.labelRotationAngle = labelRotationAngle;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
