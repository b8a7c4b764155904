/*
 * Paints a filled square of fixed pixel size through one paint, which also carries alpha and the
 * color filter, and reports that size as intrinsic width and height.
 */
package ro.dorsaren.micropos

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** The category picker's glyph: one plain square of [sizePx] in [color], centred in the bounds. */
class CategoryPickerIcon(color: Int, private val sizePx: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    override fun draw(canvas: Canvas) {
        // Half the side as a float, so an odd size stays exact: sizePx 25 in bounds 100 wide spans
        // 37.5 to 62.5.
        val half = sizePx / 2f
        canvas.drawRect(bounds.exactCenterX() - half, bounds.exactCenterY() - half,
            bounds.exactCenterX() + half, bounds.exactCenterY() + half, paint)
    }

    override fun getIntrinsicWidth() = sizePx

    override fun getIntrinsicHeight() = sizePx

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }

    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
