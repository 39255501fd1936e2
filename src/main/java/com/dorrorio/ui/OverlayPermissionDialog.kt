/*
 * Builds and shows a dark, code-built permission dialog in one of two modes: a short explanation,
 * or manual steps for reaching the setting. Each call to show rebuilds the whole view tree and
 * puts it into the same Dialog, so the mode-switching buttons just call show again. Button actions
 * go out through the openSettings and cancel callbacks. Text comes from the strings context, while
 * views and sizes use the activity. Focus for remote or D-pad use is wired by hand from the scroll
 * area down through the button column.
 */
package com.dorrorio.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dorrorio.R

class OverlayPermissionDialog(
    private val activity: Activity,
    private val strings: Context,
    private val openSettings: (manual: Boolean) -> Unit,
    private val cancel: () -> Unit,
) {
    /**
     * A single Dialog is reused across show calls; setContentView replaces its content, so
     * switching modes never stacks a second dialog.
     */
    private val dialog = Dialog(activity)

    fun show(manual: Boolean = false, reason: String? = null) {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(20), dp(24), dp(20))
            setBackgroundColor(Color.rgb(16, 21, 28))
        }
        root.addView(label(strings.getString(
            if (manual) R.string.how_to_enable else R.string.permission_required,
        ), 24f))
        if (manual) {
            root.addView(label(strings.getString(R.string.scroll_help), 14f).apply {
                setTextColor(Color.rgb(165, 178, 195))
                setPadding(0, dp(6), 0, dp(6))
            })
        }
        // The scroll area can take focus so a D-pad user can scroll long manual text. It shows the
        // focused button style only while it has focus.
        val scroll = ScrollView(activity).apply {
            id = View.generateViewId()
            isFocusable = true
            setPadding(dp(6), 0, dp(6), 0)
            setOnFocusChangeListener { _, focused ->
                background = if (focused) buttonBackground(focused = true) else null
            }
        }
        val explanation = if (manual) manualInstructions(reason)
            else strings.getString(R.string.permission_explanation)
        scroll.addView(label(explanation, 17f).apply { setPadding(0, dp(12), 0, dp(16)) })
        // A height of 0 with weight 1 gives the text whatever space the buttons leave, so the
        // buttons stay on screen and the text scrolls.
        root.addView(
            scroll,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )

        val buttons = mutableListOf<Button>()
        // Each button goes into buttons for the focus wiring below and is appended to root under
        // the text area.
        fun addButton(title: String, action: () -> Unit) {
            val button = Button(activity).apply {
                id = View.generateViewId()
                text = title
                textSize = 18f
                isAllCaps = false
                isFocusable = true
                isFocusableInTouchMode = true
                minimumHeight = dp(52)
                setTextColor(ColorStateList.valueOf(Color.WHITE))
                // The empty state set must come after state_focused, because StateListDrawable
                // uses the first entry that matches, and an empty set matches any state.
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), buttonBackground(true))
                    addState(intArrayOf(), buttonBackground(false))
                }
                setOnClickListener { action() }
            }
            buttons += button
            root.addView(
                button,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(52),
                ).apply { topMargin = dp(8) },
            )
        }
        addButton(
            strings.getString(
                if (manual) R.string.open_tv_settings else R.string.open_system_settings,
            ),
        ) { openSettings(manual) }
        // Back calls show() with defaults, so the explanation mode returns and any reason is
        // dropped.
        if (manual) addButton(strings.getString(R.string.back)) { show() }
        else addButton(strings.getString(R.string.how_to_enable)) { show(manual = true) }
        // Calling dismiss here does not fire the cancel listener, so cancel is invoked explicitly,
        // once.
        addButton(strings.getString(R.string.cancel)) {
            cancel()
            dialog.dismiss()
        }

        // Up from the first button goes to the scroll area. Down from the last button points at
        // itself, so focus stays in the column. With three buttons, getOrElse(3) falls back to
        // button 2.
        buttons.forEachIndexed { index, button ->
            button.nextFocusUpId = if (index == 0) scroll.id else buttons[index - 1].id
            button.nextFocusDownId = buttons.getOrElse(index + 1) { button }.id
        }
        scroll.nextFocusDownId = buttons.first().id

        dialog.setContentView(root)
        dialog.setOnCancelListener { cancel() }
        // Avoids calling show again while a button press rebuilds the content of the visible
        // dialog.
        if (!dialog.isShowing) dialog.show()
        val displayMetrics = activity.resources.displayMetrics
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The size is capped at 640x480 dp, leaving 24 dp on each side on small screens. For
        // example, a width of 960 px at density 2 gives min(1280, 864) = 864 px.
        dialog.window?.setLayout(
            minOf(dp(640), displayMetrics.widthPixels - dp(48)),
            minOf(dp(480), displayMetrics.heightPixels - dp(48)),
        )
        // The first button, open settings, gets focus at once, so a remote user can act without
        // navigating.
        buttons.first().requestFocus()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * listOfNotNull drops a null reason, so the text then starts with the path strings. Paragraphs
     * are joined with a blank line.
     */
    private fun manualInstructions(reason: String?): String = listOfNotNull(
        reason,
        strings.getString(R.string.permission_path),
        strings.getString(R.string.permission_xiaomi_path),
        strings.getString(R.string.permission_other_path),
        strings.getString(R.string.permission_oem_note),
    ).joinToString("\n\n")

    private fun label(value: String, size: Float): TextView = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        setLineSpacing(dp(3).toFloat(), 1f)
    }

    private fun buttonBackground(focused: Boolean): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(8).toFloat()
        setColor(if (focused) Color.rgb(35, 57, 77) else Color.rgb(25, 33, 44))
        setStroke(
            dp(if (focused) 3 else 1),
            if (focused) Color.rgb(168, 218, 255) else Color.rgb(42, 52, 65),
        )
    }

    /**
     * Truncates toward zero. For example, 3 dp at density 1.5 gives 4 px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}
