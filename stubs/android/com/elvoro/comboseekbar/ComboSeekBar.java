// Stand-in for the android-comboseekbar widget (com.elvoro.comboseekbar.ComboSeekBar), whose sources are missing:
// a small SeekBar with one label per step drawn under the bar. Attrs come from the shipped R.
package com.elvoro.comboseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * SeekBar with labelled steps; with multiline, or when labels are too wide, every second label goes on a second row.
 */
public class ComboSeekBar extends SeekBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean multiline;
    private List<String> labels = new ArrayList<String>();

    public ComboSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public ComboSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ComboSeekBar);
        paint.setColor(a.getColor(R.styleable.ComboSeekBar_color, Color.BLACK));
        multiline = a.getBoolean(R.styleable.ComboSeekBar_multiline, false);
        paint.setTextSize(a.getDimension(R.styleable.ComboSeekBar_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics())));
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + 2 * lineHeight());
    }

    /** Shows one label per step; progress runs from 0 to labels.size() - 1. */
    public void setAdapter(List<String> labels) {
        this.labels = labels;
        setMax(labels.size() - 1);
        invalidate();
    }

    private int lineHeight() {
        return Math.round(paint.getTextSize() * 1.4f);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) Math.max(1, labels.size() - 1);
        boolean twoRows = multiline;
        for (String label : labels) {
            twoRows |= paint.measureText(label) > step;
        }
        for (int i = 0; i < labels.size(); i++) {
            float x = getPaddingLeft() + step * i;
            float half = paint.measureText(labels.get(i)) / 2;
            x = Math.max(half, Math.min(getWidth() - half, x));
            int row = twoRows ? i % 2 : 0;
            float y = getHeight() - getPaddingBottom() + row * lineHeight() + paint.getTextSize();
            canvas.drawText(labels.get(i), x, y, paint);
        }
    }
}
