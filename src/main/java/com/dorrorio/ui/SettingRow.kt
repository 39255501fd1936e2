/*
 * A focusable settings row that shows a title on the left and a value on the right, changed from
 * the D-pad: left calls adjust(-1), while right and click call adjust(1). The owner is expected to
 * call setValue with the new text, which updates both the visible value and the accessibility
 * description. Rows marked actionOnly ignore left and right but still react to click. Focus
 * changes repaint the background in the same colours as the dialog buttons.
 */
package com.dorrorio.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.dorrorio.R

class SettingRow(
    context: Context,
    val title: String,
    private val actionOnly: Boolean = false,
    private val adjust: (Int) -> Unit,
) : LinearLayout(context) {
    private val value = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(58)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        // Child views never take focus, so the row itself keeps focus and receives the key events
        // handled in onKeyDown.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        addView(TextView(context).apply {
            text = title
            textSize = 18f
            setTextColor(Color.WHITE)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        value.textSize = 17f
        value.setTextColor(Color.rgb(168, 218, 255))
        value.gravity = Gravity.END
        addView(value, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setOnClickListener { adjust(1) }
        // Sets the unfocused background before any focus event arrives.
        paint(false)
    }

    fun setValue(text: String) {
        value.text = text
        // The row's title and the new value text fill the chosen format string. It reads as an
        // action or an adjustable setting depending on actionOnly.
        contentDescription = context.getString(
            if (actionOnly) R.string.a11y_action else R.string.a11y_adjust,
            title,
            text,
        )
    }

    /**
     * Left and right are consumed even on actionOnly rows, so focus never moves sideways out of a
     * row. Other keys go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> {
            if (!actionOnly) adjust(-1)
            true
        }
        KeyEvent.KEYCODE_DPAD_RIGHT -> {
            if (!actionOnly) adjust(1)
            true
        }
        else -> super.onKeyDown(keyCode, event)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previous: Rect?) {
        super.onFocusChanged(gainFocus, direction, previous)
        paint(gainFocus)
    }

    private fun paint(focused: Boolean) {
        background = GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            setColor(if (focused) Color.rgb(35, 57, 77) else Color.rgb(25, 33, 44))
            setStroke(
                dp(if (focused) 3 else 1),
                if (focused) Color.rgb(168, 218, 255) else Color.rgb(42, 52, 65),
            )
        }
    }

    /**
     * Truncates toward zero. For example, 58 dp at density 1.5 gives 87 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
