// Stand-in for MPAndroidChart's highlight: the highlighted point handed to a marker view.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
