/*
 * Draws a red circle with "GO" text and calls a listener only after a sustained press. Touch-down
 * starts an animator that, after a delay, grows the glow radius of the circle's shadow. Lifting,
 * cancelling or dragging outside the bounds cancels it. If the animation ends at full radius,
 * onLongTap runs, and the glow then resets. setOnLongTapListener must be called before a press can
 * complete.
 */
package gr.prisavex

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent

import androidx.annotation.AttrRes
import androidx.appcompat.widget.AppCompatTextView

class PanicButton(
    context: Context,
    attrs: AttributeSet?,
    @AttrRes defStyle: Int
) : AppCompatTextView(context, attrs, defStyle){

    private val buttonPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowMaxRadius = dpToPx(BLUR_RADIUS_MAX)
    var glowRadius = 0f
        set(value) {
            buttonPaint.setShadowLayer(value, 0F, 0F, BACKGROUND_COLOR)
            invalidate()
            field = value
        }
    private lateinit var longTapListener: LongTapListener
    private var touchedOutside = false
    // Animates "glowRadius"; reaching the full radius counts as a long tap
    private val shadowAnimator = ObjectAnimator.ofFloat(this, "glowRadius", 0f, glowMaxRadius).apply {
        // With these constants a press must be held 2000 + 3000 = 5000 ms before the end check
        // passes.
        startDelay =  LONG_TAP_START_DELAY
        duration = LONG_TAP_DURATION
        addListener(object : Animator.AnimatorListener{
            override fun onAnimationEnd(animation: Animator?) {
                // onAnimationEnd also runs after cancel, when the radius falls short of the
                // maximum, so only an uninterrupted run reaches the listener.
                if(glowRadius == glowMaxRadius) longTapListener.onLongTap()
                glowRadius = 0f
            }

            override fun onAnimationStart(p0: Animator?) {

            }

            override fun onAnimationCancel(p0: Animator?) {

            }

            override fun onAnimationRepeat(p0: Animator?) {

            }

        })
    }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init{
        text = "GO"
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        buttonPaint.color = BACKGROUND_COLOR
    }

    private fun dpToPx(dp: Int) = dp*resources.displayMetrics.density

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Text size follows width, so a 400 px wide view gets 40 px text.
        textSize = w*0.1f
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when(event.action) {
            MotionEvent.ACTION_DOWN -> shadowAnimator.start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchedOutside = false
                shadowAnimator.cancel()
            }
            MotionEvent.ACTION_MOVE -> if(!touchedOutside) event.apply {
                // Once the finger leaves the bounds, the flag skips further checks until the next
                // UP or CANCEL resets it.
                if (y < 0f || y > height || x < 0f || x > width) {
                    touchedOutside = true
                    shadowAnimator.cancel()
                }
            }
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        // The radius is reduced by the maximum glow so the largest shadow still fits inside the
        // width.
        canvas.drawCircle(width/2f, height/2f, width/2f - glowMaxRadius, buttonPaint)
        super.onDraw(canvas)
    }

    fun setOnLongTapListener(listener: LongTapListener) {
        longTapListener = listener
    }

    interface LongTapListener{fun onLongTap()}

    companion object {
        private const val LONG_TAP_START_DELAY = 2000L
        private const val LONG_TAP_DURATION = 3000L
        private const val BACKGROUND_COLOR = Color.RED
        private const val BLUR_RADIUS_MAX = 20
    }
}
