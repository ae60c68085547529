// Stand-in for MPAndroidChart's line chart: a view that keeps its data, axes, legend and
// description, draws each series as a plain line through its entries with the x axis labels
// below, and zooms the x axis about its centre by zoomIn/zoomOut, or by pinching when touch and
// pinch zoom are enabled; getScaleX() is the zoom factor (1 when not zoomed).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * This stub extends View, whereas the library's chart is a ViewGroup; it has no dragging,
 * highlighting or value markers.
 */
public class LineChart extends View {
    private static final float ZOOM_STEP = 1.4f;
    private static final int X_LABELS = 4;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description description = new Description();
    private LineData data;
    private boolean touchEnabled = true;
    private boolean pinchZoom;
    private float extraBottomOffset;
    private float zoom = 1f;
    private final ScaleGestureDetector pinch;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinching scales only the x axis here, while the library's pinch zoom scales both
                // axes together.
                zoom = Math.max(1f, zoom * detector.getScaleFactor());
                invalidate();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch zooms only when pinch zoom is on, unlike the library, which still scales each axis
        // separately with pinch zoom off as long as scaling is enabled.
        if (!touchEnabled || !pinchZoom) return super.onTouchEvent(event);
        return pinch.onTouchEvent(event);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setPinchZoom(boolean pinchZoom) {
        this.pinchZoom = pinchZoom;
    }

    public void setExtraBottomOffset(float extraBottomOffset) {
        this.extraBottomOffset = extraBottomOffset;
        invalidate();
    }

    public void zoomIn() {
        zoom *= ZOOM_STEP;
        invalidate();
    }

    public void zoomOut() {
        // The library's zoomIn and zoomOut scale both axes about the chart centre by 1.4 and 0.7.
        // This stub scales only x, and zooming out divides by 1.4.
        zoom = Math.max(1f, zoom / ZOOM_STEP);
        invalidate();
    }

    @Override
    public float getScaleX() {
        return zoom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) return;
        float text = paint.getTextSize();
        float left = getPaddingLeft() + (axisLeft.isEnabled() ? paint.measureText("0000") : 0);
        float right = getWidth() - getPaddingRight() - (axisRight.isEnabled() ? paint.measureText("0000") : 0);
        float top = getPaddingTop() + 2 * text;
        float bottom = getHeight() - getPaddingBottom() - extraBottomOffset - 2 * text;
        if (right <= left || bottom <= top) return;
        // The visible x window shrinks about the centre of the data as the zoom grows.
        float span = Math.max(maxX - minX, 1f) / zoom;
        float startX = (minX + maxX) / 2 - span / 2;
        float spanY = Math.max(maxY - minY, 1f);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff666666);
        if (xAxis.isEnabled()) {
            for (int i = 0; i <= X_LABELS; i++) {
                float value = startX + span * i / X_LABELS;
                String label = xAxis.getFormattedLabel(value);
                float x = left + (right - left) * i / X_LABELS - paint.measureText(label) / 2;
                canvas.save();
                canvas.rotate(xAxis.getLabelRotationAngle(), x, bottom + text);
                canvas.drawText(label, x, bottom + text * 1.5f, paint);
                canvas.restore();
            }
        }
        if (axisLeft.isEnabled()) {
            // Only the min and max values are labelled, with no extra space above or below the
            // data, unlike the library's evenly spaced y labels.
            canvas.drawText(axisLeft.getFormattedLabel(maxY), getPaddingLeft(), top + text / 2, paint);
            canvas.drawText(axisLeft.getFormattedLabel(minY), getPaddingLeft(), bottom, paint);
        }
        if (axisRight.isEnabled()) {
            canvas.drawText(axisRight.getFormattedLabel(maxY), right, top + text / 2, paint);
            canvas.drawText(axisRight.getFormattedLabel(minY), right, bottom, paint);
        }
        if (description.getText() != null && !description.getText().isEmpty()) {
            canvas.drawText(description.getText(), right - paint.measureText(description.getText()), bottom - text / 2, paint);
        }

        // Legend: the series labels centred above the chart.
        float legendWidth = 0;
        for (LineDataSet set : data.getDataSets()) legendWidth += text * 1.5f + paint.measureText(set.getLabel()) + text;
        // The library's default legend sits at the bottom left, not centred above the chart.
        float legendX = (getWidth() - legendWidth) / 2;
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(legendX, getPaddingTop() + text * 0.3f, legendX + text, getPaddingTop() + text * 1.3f, paint);
            paint.setColor(0xff666666);
            canvas.drawText(set.getLabel(), legendX + text * 1.5f, getPaddingTop() + text * 1.2f, paint);
            legendX += text * 1.5f + paint.measureText(set.getLabel()) + text;
        }

        canvas.save();
        canvas.clipRect(left, top - text, right, bottom + 1);
        for (LineDataSet set : data.getDataSets()) {
            float prevX = 0, prevY = 0;
            boolean first = true;
            for (Entry e : set.getEntries()) {
                float x = left + (e.getX() - startX) / span * (right - left);
                float y = bottom - (e.getY() - minY) / spanY * (bottom - top);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(set.getColor());
                paint.setStrokeWidth(set.getLineWidth());
                if (!first) canvas.drawLine(prevX, prevY, x, y, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, set.getCircleRadius(), paint);
                prevX = x;
                prevY = y;
                first = false;
            }
        }
        canvas.restore();
    }
}
