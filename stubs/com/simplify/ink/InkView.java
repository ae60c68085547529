// Stand-in for the Ink signature view: records touch strokes into a path and draws them in the
// set colour, as wide as the mean of the min and max stroke widths (in dp); getBitmap renders the
// strokes on white; listeners hear when ink first appears on the empty view and when it is
// cleared.
package com.simplify.ink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class InkView extends View {

    public interface InkListener {
        void onInkClear();

        void onInkDraw();
    }

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<InkListener> listeners = new ArrayList<>();
    private float minStrokeWidth = 1f;
    private float maxStrokeWidth = 4f;
    private boolean empty = true;

    public InkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.BLACK);
        updateStrokeWidth();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setMinStrokeWidth(float width) {
        minStrokeWidth = width;
        updateStrokeWidth();
    }

    public void setMaxStrokeWidth(float width) {
        maxStrokeWidth = width;
        updateStrokeWidth();
    }

    private void updateStrokeWidth() {
        // Each stroke gets one fixed width: the mean of min and max, in dp times the screen
        // density. With 1 and 4 at density 2, that is 5 px. The Ink library instead varies the
        // width between min and max as the drawing speed changes.
        paint.setStrokeWidth((minStrokeWidth + maxStrokeWidth) / 2 * getResources().getDisplayMetrics().density);
        invalidate();
    }

    public void addListener(InkListener listener) {
        listeners.add(listener);
    }

    public void clear() {
        path.reset();
        empty = true;
        invalidate();
        for (InkListener listener : listeners) listener.onInkClear();
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                // A tap alone leaves a dot.
                path.lineTo(event.getX() + 0.1f, event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                break;
            default:
                return false;
        }
        if (empty) {
            empty = false;
            for (InkListener listener : listeners) listener.onInkDraw();
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
