// Stand-in for the page indicator library's PageIndicatorView (not served): a dot per page, the
// selected one in the accent colour.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * attrs only reach View, so piv_ attributes such as count and radius are ignored, unlike in the
 * library.
 */
class PageIndicatorView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = 4 * resources.displayMetrics.density

    var count = 0
        set(value) {
            field = value
            requestLayout()
        }

    var selection = 0
        set(value) {
            field = value
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize((count * 4 * radius).toInt(), widthMeasureSpec),
            resolveSize((4 * radius).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 0 until count) {
            paint.color = if (i == selection) Color.rgb(0xFF, 0x8F, 0x00) else Color.LTGRAY
            canvas.drawCircle((4 * i + 2) * radius, height / 2f, radius, paint)
        }
    }
}
