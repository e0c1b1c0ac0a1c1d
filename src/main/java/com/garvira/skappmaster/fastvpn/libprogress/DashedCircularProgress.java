/*
 * A custom View that draws a dashed background ring and, on top of it, a progress arc that
 * animates from the previous value to a new one. The constructor reads XML attributes, builds the
 * two painters and one reusable ValueAnimator. setValue starts that animator. On every frame
 * ValueUpdateListener pushes the animated value to progressRing, notifies valueChangeListener and
 * stores the value in lastValue, so the next animation continues from where this one stopped.
 * onDraw chooses which painters to draw from status. The color listeners and ColorEvaluator apply
 * animated ARGB values to the painters.
 */
package com.garvira.skappmaster.fastvpn.libprogress;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.garvira.skappmaster.fastvpn.R;
import app.ProgressStyleables;
import app.progress.anim.EndAnimationListener;
import app.progress.paint.ArcPainter;
import app.progress.paint.DashedArcPainter;
import app.progress.paint.ProgressArcPainter;
import app.progress.paint.ProgressPainter;

public class DashedCircularProgress extends View {
    /**
     * Animation length in milliseconds, reapplied by setValue on every start.
     */
    public int duration = 1000;
    public int fadedColor = 637534207;
    public int internalBaseColor = Color.YELLOW;
    public Interpolator interpolator = new DecelerateInterpolator();
    public int progressColor = Color.WHITE;
    /**
     * Start point of the next progress animation, overwritten on every animation frame.
     */
    public float lastValue;
    public float min;
    /**
     * setValue ignores values outside the range from min to max.
     */
    public float max = 100;
    public Status status = Status.IDLE;
    public ProgressPainter progressRing;
    public ArcPainter backgroundRenderer;
    /**
     * A single animator reused by every setValue call; start restarts it from lastValue.
     */
    public ValueAnimator valueAnimator;
    public float value;
    public ValueChangeListener valueChangeListener;
    public Animator.AnimatorListener animationEndListener;
    public AnimatorSet animatorSet;
    public ValueAnimator animator;

    public DashedCircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        // min is still its default of 0 here, so the first animation starts at 0.
        this.lastValue = min;
        setWillNotDraw(false);

        // The XML attribute values override the field defaults, which serve as fallbacks.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, ProgressStyleables.DashedCircularProgress);
        internalBaseColor = attributes.getColor(R.styleable.DashedCircularProgress_dcpBaseColor,
                internalBaseColor);
        progressColor = attributes.getColor(R.styleable.DashedCircularProgress_dcpProgressColor,
                progressColor);
        max = attributes.getFloat(R.styleable.DashedCircularProgress_dcpMax, max);
        duration = attributes.getInt(R.styleable.DashedCircularProgress_dcpDuration,
                duration);
        attributes.recycle();

        // The painters are built after the attributes are read, so they get the XML colors and
        // max. progressRing receives min here, and setMin later changes only this view's field.
        progressRing = new ProgressArcPainter(getContext(), progressColor, this.min, this.max);
        backgroundRenderer = new DashedArcPainter(getContext(), internalBaseColor);

        valueAnimator = new ValueAnimator();
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(new ValueUpdateListener());
        valueAnimator.addListener(new EndAnimationListener(this));
    }

    /**
     * removeAllListeners removes Animator listeners such as the end listener. The
     * ValueUpdateListener is an update listener and stays, so the progress still animates.
     */
    public void clearAnimatorListeners() {
        if (this.valueAnimator != null) {
            this.valueAnimator.removeAllListeners();
        }
        if (animatorSet != null) {
            this.animatorSet.removeAllListeners();
        }
    }

    public int getDuration() {
        return this.duration;
    }

    public int getInternalBaseColor() {
        return this.internalBaseColor;
    }

    public float getMax() {
        return this.max;
    }

    public float getMin() {
        return this.min;
    }

    public int getProgressColor() {
        return progressColor;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // In PROGRESS and the two FADE states, invalidate is called on every draw, so the view
        // redraws continuously until status changes. IDLE and any other status draw once.
        // FADE_OUT_PROGRESS draws only the progress ring, and IDLE only the background.
        if (status == Status.IDLE) {
            backgroundRenderer.draw(canvas);
        } else if (status == Status.PROGRESS) {
            backgroundRenderer.draw(canvas);
            progressRing.draw(canvas);
            invalidate();
        } else if (status == Status.FADE_OUT_PROGRESS) {
            progressRing.draw(canvas);
            invalidate();
        } else if (status == Status.FADE_IN_INTERNAL) {
            backgroundRenderer.draw(canvas);
            progressRing.draw(canvas);
            invalidate();
        } else {
            backgroundRenderer.draw(canvas);
            progressRing.draw(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public int verticalPadding = 10;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec + verticalPadding);
    }


    @Override
    public void onSizeChanged(final int width, final int height, final int oldWidth,
                              final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Both painters take height first, then width.
        this.progressRing.setSize(height, width);
        this.backgroundRenderer.setSize(height, width);
    }

    public void setDuration(final int duration) {
        this.duration = duration;
        if (valueAnimator != null) {
            this.valueAnimator.setDuration(duration);
        }
    }

    public void setInternalBaseColor(final int internalBaseColor) {
        this.internalBaseColor = internalBaseColor;
        // The background painter gets the new color at once, without a redraw request.
        this.backgroundRenderer.setColor(internalBaseColor);
    }

    public void setInterpolator(final Interpolator interpolator) {
        this.interpolator = interpolator;
        if (valueAnimator != null) {
            this.valueAnimator.setInterpolator(interpolator);
        }
    }

    public void setLast(float last) {
        this.lastValue = last;
    }

    public void setMax(final float max) {
        // The cast means progressRing must remain a ProgressArcPainter; setProgressColor depends
        // on the same cast.
        this.max = max;
        ((ProgressArcPainter) this.progressRing).maxValue = max;
    }

    public void setMin(final float min) {
        this.min = min;
    }

    public void setOnAnimationEndListener(final Animator.AnimatorListener animatorListener) {
        this.animationEndListener = animatorListener;
    }

    public void setOnValueChangeListener(final ValueChangeListener onValueChangeListener) {
        this.valueChangeListener = onValueChangeListener;
    }

    public void setProgressColor(final int progressColor) {
        this.progressColor = progressColor;
        ((ProgressArcPainter) this.progressRing).color = progressColor;
        ((ProgressArcPainter) this.progressRing).paint.setColor(progressColor);
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Unlike setStatus, this also resets both painters to the stored colors, replacing any color
     * set by the color listeners, and requests a redraw.
     */
    public void setStatusWithInvalidate(final Status status) {
        this.status = status;
        this.progressRing.setColor(progressColor);
        this.backgroundRenderer.setColor(internalBaseColor);
        invalidate();
    }

    public void setValue(final float value) {
        // The value is stored even when out of range, but then nothing animates and status stays
        // as it was. For example, with max 100, setValue(150) only records 150, while setValue(40)
        // with lastValue 10 animates from 10 to 40 over duration.
        this.value = value;

        if (value > this.max || value < this.min) {
            return;
        }

        this.status = Status.PROGRESS;
        if (valueAnimator != null) {
            this.valueAnimator.setFloatValues(lastValue, this.value);
            this.valueAnimator.setDuration(duration);
            this.valueAnimator.start();
        }
    }

    public enum Status {
        IDLE,
        PROGRESS,
        FADE_OUT_PROGRESS,
        FADE_IN_INTERNAL,
        END
    }

    /**
     * Interpolates each ARGB channel linearly and truncates the result. For example, from
     * 0xFF000000 to 0xFF0000FF at fraction 0.5, alpha stays 255 and blue becomes (int)(0.5 × 255)
     * = 127, which gives 0xFF00007F.
     */
    public class ColorEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            int startInt = (Integer) startValue;
            int startA = (startInt >> 24) & 0xff;
            int startR = (startInt >> 16) & 0xff;
            int startG = (startInt >> 8) & 0xff;
            int startB = (startInt) & 0xff;

            int endInt = (Integer) endValue;
            int endA = (endInt >> 24) & 0xff;
            int endR = (endInt >> 16) & 0xff;
            int endG = (endInt >> 8) & 0xff;
            int endB = (endInt) & 0xff;

            return (int) ((startA + (int) (fraction * (endA - startA))) << 24) |
                    (int) ((startR + (int) (fraction * (endR - startR))) << 16) |
                    (int) ((startG + (int) (fraction * (endG - startG))) << 8) |
                    (int) ((startB + (int) (fraction * (endB - startB))));
        }
    }

    /**
     * Expects an animator whose values are Integer colors, such as one using ColorEvaluator; other
     * value types fail the cast.
     */
    public class InternalColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            DashedCircularProgress.this.backgroundRenderer.setColor((Integer) animation
                    .getAnimatedValue());
        }
    }


    public class ProgressColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            DashedCircularProgress.this.progressRing.setColor((Integer) animation
                    .getAnimatedValue());
        }
    }


    public interface ValueChangeListener {
        void onValueChanged(final float value);
    }

    public class ValueUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(final ValueAnimator valueAnimator) {
            // Updates the ring first, then the listener, and stores the value in lastValue last,
            // so an interrupted animation resumes from the frame that was shown.
            final float v = (Float) valueAnimator.getAnimatedValue();
            DashedCircularProgress.this.progressRing.setProgress(v);
            if (DashedCircularProgress.this.valueChangeListener != null) {
                DashedCircularProgress.this.valueChangeListener.onValueChanged(v);
            }
            DashedCircularProgress.this.lastValue = v;
        }
    }
}
