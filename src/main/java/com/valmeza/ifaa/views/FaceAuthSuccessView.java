/*
 * Draws a success mark: a circle stroked clockwise from the three o'clock position, then the two
 * strokes of a check inside it. Each part is grown by its own animator, which stores progress in a
 * field and calls invalidate so that onDraw repaints from those fields. startAnimation sets the
 * radius, resets progress, recentres from the measured size and chains the three animators in one
 * set. When the set ends and a finish listener is registered, the view notifies it and plays a
 * short bouncing scale of itself.
 */
package com.valmeza.ifaa.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;

public class FaceAuthSuccessView extends View {
    private final RectF arcBounds = new RectF();
    /**
     * Read only when the paints are built, so changing it afterwards does not change the stroke.
     */
    private float strokeWidth = 10;
    /**
     * Both centre values are recomputed from the measured size; radius keeps 150 only until
     * startAnimation replaces it.
     */
    private float centerX, centerY, radius = 150;
    private int sweepAngle;
    /**
     * Current lengths of the two check strokes in pixels, each animated from 0 to radius / 2.
     */
    private Float leftTickLength = 0f, rightTickLength = 0f;
    private Paint arcPaint, checkPaint;
    private ValueAnimator sweepAnimator, leftTickAnimator, rightTickAnimator;
    /**
     * Replaced by a new set on each accepted start; startAnimation checks it to ignore starts
     * while one is playing.
     */
    private AnimatorSet animatorSet = new AnimatorSet();
    private AnimationFinishListener finishListener;

    public FaceAuthSuccessView(Context context) {
        this(context, null);
    }

    public FaceAuthSuccessView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceAuthSuccessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeJoin(Paint.Join.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(0xFFFFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        checkPaint = new Paint();
        checkPaint.setAntiAlias(true);
        checkPaint.setStrokeJoin(Paint.Join.ROUND);
        checkPaint.setStrokeWidth(strokeWidth);
        checkPaint.setColor(0xFFFFFFFF);
        checkPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        arcBounds.left = centerX - radius;
        arcBounds.top = centerY - radius;
        arcBounds.right = centerX + radius;
        arcBounds.bottom = centerY + radius;
        // 0度，圆心右边
        canvas.drawArc(arcBounds, 0, sweepAngle, false, arcPaint);
        // Left stroke starts half a radius left of the centre and runs down-right at 45 degrees;
        // with radius 180 and length 90 it ends at (centerX, centerY + 90).
        canvas.drawLine(centerX - radius / 2, centerY, centerX - radius / 2 + leftTickLength, centerY + leftTickLength, checkPaint);
        // Right stroke starts where the full-length left stroke ends and rises 1.5 pixels for each
        // pixel to the right; with radius 180 and length 90 it ends at (centerX + 90, centerY -
        // 45).
        canvas.drawLine(centerX, centerY + radius / 2, centerX + rightTickLength, centerY + radius / 2 - rightTickLength * 1.5f, checkPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size is set by now, so the centre follows each new size.
        updateCenter();
    }

    private void updateCenter() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Integer division: a width of 301 gives centerX 150, not 150.5; before the first measure
        // pass both values are 0.
        centerX = width / 2;
        centerY = height / 2;
    }

    /**
     * 开始播放动画
     */
    public void startAnimation(int scanSize) {
        // scanSize 200 gives radius 180; zero or a negative size falls back to 150, giving 130.
        // This runs before the running check, so a rejected start still changes the radius of the
        // mark being drawn.
        radius = (scanSize > 0 ? scanSize : 150) - 20;
        // A start while the set runs is ignored; otherwise each start builds a fresh set.
        if (animatorSet != null && animatorSet.isRunning()) return;
        animatorSet = new AnimatorSet();
        // Clears progress and restores white paints, so a colour set with setPaintColor before
        // this call is lost; set it afterwards.
        resetState();
        updateCenter();
        // 圆弧动画之后依次画出对勾的两笔
        sweepAnimator = ValueAnimator.ofInt(0, 360);
        // Both strokes end at radius / 2, the same offset onDraw uses for their start points, so
        // the finished left stroke meets the start of the right one.
        leftTickAnimator = ValueAnimator.ofFloat(0, radius / 2);
        rightTickAnimator = ValueAnimator.ofFloat(0, radius / 2);

        sweepAnimator.setDuration(200);
        leftTickAnimator.setDuration(100);
        rightTickAnimator.setDuration(100);

        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                sweepAngle = (int) animator.getAnimatedValue();
                invalidate();
            }
        });

        leftTickAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                leftTickLength = (float) animator.getAnimatedValue();
                invalidate();
            }
        });

        rightTickAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                rightTickLength = (float) animator.getAnimatedValue();
                invalidate();
            }
        });

        // Run order is the sweep (200 ms), then the left stroke, then the right stroke (100 ms
        // each), 400 ms in total.
        animatorSet.play(sweepAnimator).before(leftTickAnimator);
        animatorSet.play(rightTickAnimator).after(leftTickAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                stopAnimation();
                // The bounce plays only when a finish listener is registered.
                if (finishListener != null) {
                    finishListener.onFinished();
                    playBounceScale();
                }
            }
        });
        animatorSet.start();
    }

    private void playBounceScale() {
        // 创建颤动
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 1.1f, 1.0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 1.1f, 1.0f);

        AnimatorSet bounceAnimatorSet = new AnimatorSet();
        bounceAnimatorSet.setDuration(1000);
        bounceAnimatorSet.setInterpolator(new BounceInterpolator());
        bounceAnimatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        bounceAnimatorSet.start();
    }

    /**
     * 停止动画
     */
    public void stopAnimation() {
        // The null checks cover a call before any start; end() moves a running animator to its
        // final value, so the full mark is left drawn rather than cleared.
        if (sweepAnimator != null) {
            sweepAnimator.end();
        }
        if (leftTickAnimator != null) {
            leftTickAnimator.end();
        }
        if (rightTickAnimator != null) {
            rightTickAnimator.end();
        }
        clearAnimation();
    }

    public void resetState() {
        sweepAngle = 0;
        rightTickLength = leftTickLength = 0f;
        arcPaint.setColor(0xFFFFFFFF);
        checkPaint.setColor(0xFFFFFFFF);
    }

    public void setOnFinishListener(AnimationFinishListener listener) {
        // Only the first listener is kept; once one is set, later calls change nothing.
        if (finishListener == null)
            finishListener = listener;
    }

    /**
     * Recolours the circle and the check together and redraws at once.
     */
    public void setPaintColor(int color) {
        arcPaint.setColor(color);
        checkPaint.setColor(color);
        invalidate();
    }

    public interface AnimationFinishListener {
        void onFinished();
    }
}
