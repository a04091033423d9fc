/*
 * Draws one line of text centred in the view, coloured by blending grey and green by a progress
 * value set through setIconAlpha, which redraws at once. The text comes from the standard
 * android:text attribute and is fixed after construction.
 */
package com.dortabex.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 首页底部的标签，文字颜色随 iconAlpha 从灰色渐变到高亮色
 */
public class ChangeColorWithTextView extends View {
    private static final int COLOR_NORMAL = 0xFF999999;
    private static final int COLOR_LIGHT = 0xFF45C01A;

    private String mText;
    private float mAlpha = 0f;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArgbEvaluator mEvaluator = new ArgbEvaluator();

    public ChangeColorWithTextView(Context context) {
        this(context, null);
    }

    public ChangeColorWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads only android:text; a missing attribute yields null, which is replaced by an empty
        // string below.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        mText = a.getString(0);
        a.recycle();
        if (mText == null) mText = "";
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    // 0 为未选中，1 为选中
    public void setIconAlpha(float alpha) {
        mAlpha = alpha;
        invalidate();
    }

    public float getIconAlpha() {
        return mAlpha;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // ArgbEvaluator blends the two colours channel by channel, where 0 gives the grey and 1
        // the green.
        mPaint.setColor((Integer) mEvaluator.evaluate(mAlpha, COLOR_NORMAL, COLOR_LIGHT));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // Centres the text vertically by its baseline: ascent is negative, so with ascent -30 and
        // descent 8 the baseline sits 11 px below the middle.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - (fm.ascent + fm.descent) / 2;
        canvas.drawText(mText, x, y, mPaint);
    }
}
