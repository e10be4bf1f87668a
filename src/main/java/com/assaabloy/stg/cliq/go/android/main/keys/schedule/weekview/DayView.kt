/*
 * Draws one day of a weekly schedule as a vertical strip in which the view's height stands for 24
 * hours. Callers add programmed and desired minute ranges, which go into two separate lists and
 * are checked by HourInterval; adding does not redraw, so the caller must invalidate. Each draw
 * paints hour dividers first, then programmed ranges as solid fills, then desired ranges as an
 * outline plus a patterned fill, so desired ranges sit on top. Sizes come from onSizeChanged, and
 * every minute is scaled against the current height.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.schedule.weekview

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.assaabloy.stg.cliq.go.android.R

class DayView : LinearLayout {

    private val programmedFillPaint: Paint = Paint()
    private val pendingFillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pendingStrokePaint: Paint = Paint()
    private val dividerPaint: Paint = Paint()
    /**
     * Both lists are created in init, so they exist before any add or clear call; intervals are
     * drawn in list order.
     */
    private lateinit var programmedHourIntervals: MutableList<HourInterval>
    private lateinit var desiredHourIntervals: MutableList<HourInterval>
    /**
     * Zero until the first onSizeChanged, so a draw before layout maps every minute and divider to
     * y = 0.
     */
    private var viewHeight = 0f
    private var viewWidth = 0

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * Minutes count from midnight; HourInterval throws IllegalArgumentException for a bad range,
     * and nothing is added then. This does not invalidate the view.
     */
    fun addDesiredInterval(startMinute: Int, endMinute: Int) {
        desiredHourIntervals.add(HourInterval(startMinute, endMinute))
    }

    fun addProgrammedInterval(startMinute: Int, endMinute: Int) {
        programmedHourIntervals.add(HourInterval(startMinute, endMinute))
    }

    /**
     * Empties both lists without redrawing; WeekView invalidates each day after calling this.
     */
    fun clearIntervals() {
        desiredHourIntervals.clear()
        programmedHourIntervals.clear()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // While the view is pressed, only the background and children are drawn and the schedule
        // is hidden; init makes the view clickable so its pressed state changes.
        if (isPressed.not()) {
            drawDividers(canvas)
            drawProgrammedIntervals(canvas)
            drawDesiredIntervals(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h.toFloat()
    }

    private fun drawDesiredIntervals(canvas: Canvas) {
        for (interval in desiredHourIntervals) {
            val start = normalizeMinute(interval.startMinute)
            val end = normalizeMinute(interval.endMinute)
            // The outline is drawn first and the patterned fill after it, so the fill paints over
            // the inner half of the stroke, which is centred on the rectangle edge.
            canvas.drawRect(0f, start, viewWidth.toFloat(), end, pendingStrokePaint)
            canvas.drawRect(0f, start, viewWidth.toFloat(), end, pendingFillPaint)
        }
    }

    private fun drawDividers(canvas: Canvas) {
        // Lines start half a stroke down so the top one is not clipped; for a height of 480 and a
        // stroke of 2, lines fall at 1, 21, 41 … 461, and the extra line after the loop sits at
        // 479 so the bottom edge stays inside the view.
        val hourHeight = viewHeight.toDouble() / 24
        val halfStrokeWidth = dividerPaint.strokeWidth / 2.0

        var startY: Double = halfStrokeWidth
        while (startY < viewHeight) {
            val floatY = startY.toFloat()
            canvas.drawLine(0f, floatY, viewWidth.toFloat(), floatY, dividerPaint)
            startY += hourHeight
        }
        val floatY = (viewHeight - halfStrokeWidth).toFloat()
        canvas.drawLine(0f, floatY, viewWidth.toFloat(), floatY, dividerPaint)
    }

    private fun drawProgrammedIntervals(canvas: Canvas) {
        for (interval in programmedHourIntervals) {
            val start = normalizeMinute(interval.startMinute)
            val end = normalizeMinute(interval.endMinute)
            canvas.drawRect(0f, start, viewWidth.toFloat(), end, programmedFillPaint)
        }
    }

    private fun getColor(@ColorRes colorId: Int): Int {
        return ContextCompat.getColor(context, colorId)
    }

    private fun init() {
        // ViewGroups skip their own draw pass by default; this makes draw run so the dividers and
        // intervals appear.
        setWillNotDraw(false)
        isClickable = true
        programmedHourIntervals = ArrayList()
        desiredHourIntervals = ArrayList()

        // programmed time intervals
        programmedFillPaint.color = getColor(R.color.white_or_light_blue_pressed)

        // pending time intervals (fill)
        // cannot set preview layout for BitmapShader
        if (isInEditMode) {
            pendingFillPaint.color = getColor(R.color.schedule_pending)
        } else {
            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.schedule_pending_pattern)
            val shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            pendingFillPaint.shader = shader
        }

        // pending time intervals (stroke)
        pendingStrokePaint.style = Paint.Style.STROKE
        pendingStrokePaint.color = getColor(R.color.schedule_pending_stroke)
        pendingStrokePaint.strokeWidth =
            resources.getDimensionPixelSize(R.dimen.schedule_pending_stroke_width).toFloat()

        // dividers
        dividerPaint.color = getColor(R.color.schedule_week_cell_divider)
        dividerPaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.schedule_divider).toFloat()
        dividerPaint.style = Paint.Style.STROKE

        setBackgroundResource(android.R.color.transparent)

        // view in edit mode => add demo values
        if (isInEditMode) {
            // These demo ranges appear only in the layout editor; inserting at index 0 stores them
            // in reverse order, which only changes the order in which they are drawn.
            programmedHourIntervals.add(0, HourInterval(0, 2 * 60))
            programmedHourIntervals.add(0, HourInterval(4 * 60, 9 * 60))
            desiredHourIntervals.add(0, HourInterval(7 * 60 + 20, 800))
            desiredHourIntervals.add(0, HourInterval(15 * 60, 18 * 60 + 20))
        }
    }

    private fun normalizeMinute(originalMinute: Int): Float {
        // Scales a minute of the day to a y coordinate: with a height of 480, minute 90 gives 480
        // * 90 / 1440 = 30. Multiplying in double before dividing keeps fractional pixels.
        val value = viewHeight.toDouble() * originalMinute / (60 * 24)
        return value.toFloat()
    }

    /**
     * Construction enforces three rules: start is not negative, start is not after end, and end is
     * at most 1440. An empty range with equal start and end passes.
     */
    private class HourInterval internal constructor(val startMinute: Int, val endMinute: Int) {

        init {
            if (startMinute < 0) {
                throw IllegalArgumentException("Start minute must be bigger than zero.")
            }

            if (startMinute > endMinute) {
                throw IllegalArgumentException("Start minute must be less than end minute.")
            }

            if (endMinute > 24 * 60) {
                throw IllegalArgumentException("End minute cannot be more than minutes in a day.")
            }
        }
    }
}
