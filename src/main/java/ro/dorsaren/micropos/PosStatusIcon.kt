/*
 * Wraps a stack of layer drawables and steps them through a seven-frame cycle. start sets playing
 * and calls run, which advances the frame, applies it and reschedules itself through the drawable
 * callback 200 ms later, until stop clears the flag. Both icon kinds share the frame counter: the
 * card maps it to alpha on its two wave layers, while the printer uses it in draw to slide the
 * paper layer. stop cancels the pending callback and redraws frame 0. When system animator scaling
 * is off, start does nothing.
 */
package ro.dorsaren.micropos

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

/**
 * The printer and card status icons, animated by a driven frame loop. With animations disabled
 * the icons stay static.
 */
class PosStatusIcon private constructor(
    private val layers: LayerDrawable,
    private val card: Boolean,
    private val motionEnabled: Boolean,
) : DrawableWrapper(layers), Animatable, Runnable {

    companion object {
        /** Alpha of the card's wave layers at each frame. */
        private val WAVE_ALPHA = intArrayOf(255, 228, 164, 100, 100, 164, 228)

        fun card(context: Context) = create(
            context, card = true,
            R.drawable.card_body, R.drawable.card_wave_near, R.drawable.card_wave_far,
        )

        fun printer(context: Context) = create(
            context, card = false,
            R.drawable.receipt_progress, R.drawable.receipt_paper,
        )

        private fun create(context: Context, card: Boolean, vararg resources: Int): PosStatusIcon {
            val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ValueAnimator.areAnimatorsEnabled()
            } else {
                @Suppress("DEPRECATION")
                Settings.Global.getFloat(
                    context.contentResolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f,
                ) > 0f
            }
            return PosStatusIcon(
                LayerDrawable(resources.map { context.getDrawable(it)!!.mutate() }.toTypedArray()),
                card, enabled,
            )
        }
    }

    private var frame = 0
    private var playing = false

    override fun isRunning() = playing

    override fun start() {
        // Guarding on playing avoids starting a second run loop that would advance frames twice as
        // often.
        if (playing || !motionEnabled) return
        playing = true
        run()
    }

    override fun stop() {
        playing = false
        unscheduleSelf(this)
        frame = 0
        applyFrame()
    }

    override fun run() {
        if (!playing) return
        // The modulo keeps frame in 0..6 for both variants, so frame 6 wraps to 0.
        frame = (frame + 1) % WAVE_ALPHA.size
        applyFrame()
        scheduleSelf(this, SystemClock.uptimeMillis() + 200L)
    }

    private fun applyFrame() {
        if (card) {
            layers.getDrawable(1).alpha = WAVE_ALPHA[frame]
            // The far wave reads the previous frame's alpha; at frame 0, for example, it gets
            // WAVE_ALPHA[6] = 228, so it lags the near wave by one step.
            layers.getDrawable(2).alpha = WAVE_ALPHA[(frame + WAVE_ALPHA.size - 1) % WAVE_ALPHA.size]
        }
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (card) return super.draw(canvas)
        layers.getDrawable(0).draw(canvas)
        val bounds = bounds
        val unit = bounds.height() / 32f
        // The paper layer is clipped to the lower half of a 32-unit viewport and shifted by the frame.
        val save = canvas.save()
        canvas.clipRect(
            bounds.left.toFloat(),
            bounds.top + 16f * unit,
            bounds.right.toFloat(), bounds.bottom.toFloat(),
        )
        // The offset runs from -2 units at frame 0 to +4 units at frame 6, so on a 32-pixel-high
        // icon the paper travels 6 pixels.
        canvas.translate(0f, (frame - 2) * unit)
        layers.getDrawable(1).draw(canvas)
        canvas.restoreToCount(save)
    }
}
