/*
 * Draws a rating as a row of star paths and turns taps into new ratings. onMeasure sizes the view
 * from its height, onDraw rebuilds one path per slot, and onTouchEvent maps a release position to
 * a star. The touch handler stores the result through setRating, which redraws, then reports it to
 * the listener with fromUser true.
 */
package com.zenletia.internal.sdk.base.view.titratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of stars, each as wide as the view is high; filled stars are gold, the others grey.
 * Tapping star i rates i + 1 (or 0 when clearing is enabled and that rating is already set).
 */
public class TitRatingBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private int numStars = 5;
    /**
     * Compared with each star index in onDraw, so a fractional 2.5 fills stars 0, 1 and 2 because
     * 2 < 2.5.
     */
    private float rating;
    private boolean clearRatingEnabled;
    private OnRatingChangeListener listener;

    public TitRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The width depends on the star count, so a new layout pass is needed, not just a redraw.
     */
    public void setNumStars(int numStars) {
        this.numStars = numStars;
        requestLayout();
    }

    public void setRating(float rating) {
        this.rating = rating;
        invalidate();
    }

    public void setClearRatingEnabled(boolean clearRatingEnabled) {
        this.clearRatingEnabled = clearRatingEnabled;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height sets the star size and width asks for height times numStars, for example 40 px
        // times 5 = 200. resolveSize then applies the width spec's limits.
        int size = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(resolveSize(size * numStars, widthMeasureSpec), size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = getHeight();
        for (int i = 0; i < numStars; i++) {
            star.reset();
            // five outer and five inner points around the star's centre
            for (int p = 0; p < 10; p++) {
                // Steps of π/5 (36°) starting from -π/2 put the first tip straight up.
                double angle = Math.PI * p / 5 - Math.PI / 2;
                // Tips reach 0.45 of the height, so each star fits its square slot with a margin;
                // inner corners sit at 0.18.
                float radius = (p % 2 == 0 ? 0.45f : 0.18f) * size;
                // Star i is centred at (i + 0.5) * size, so at size 40 the third star (i = 2)
                // centres at x = 100.
                float x = size * (i + 0.5f) + radius * (float) Math.cos(angle);
                float y = size * 0.5f + radius * (float) Math.sin(angle);
                if (p == 0) {
                    star.moveTo(x, y);
                } else {
                    star.lineTo(x, y);
                }
            }
            star.close();
            paint.setColor(i < rating ? Color.rgb(255, 193, 7) : Color.LTGRAY);
            canvas.drawPath(star, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release sets the rating, and it is skipped before layout because the index
        // divides by the height.
        if (event.getAction() == MotionEvent.ACTION_UP && getHeight() > 0) {
            // Dividing x by the star width and clamping to 0 through numStars - 1 gives the star:
            // x = 130 at height 40 gives 3, so a rating of 4.
            int index = Math.min(numStars - 1, Math.max(0, (int) (event.getX() / getHeight())));
            // With rating 3, a tap on index 2 gives 0 if clearing is enabled, otherwise 3 again.
            float newRating = clearRatingEnabled && rating == index + 1 ? 0 : index + 1;
            setRating(newRating);
            if (listener != null) {
                listener.onRatingChange(this, newRating, true);
            }
        }
        // Returning true for every event keeps the gesture's later events, including ACTION_UP,
        // coming to this view.
        return true;
    }

    public interface OnRatingChangeListener {
        void onRatingChange(TitRatingBar ratingBar, float rating, boolean fromUser);
    }
}
