/*
 * Builds a color picker from a fixed list of hex strings, laid out in rows of five circular
 * swatches inside the colorContainer layout. Tapping a swatch sends its hex string, without the
 * leading '#', to the listener and closes the dialog.
 */
package com.ralbelor.v2.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralbelor.R
import com.ralbelor.util.ViewUtils
import kotlin.math.roundToInt

class SelectColorDialog(
    context: Context,
    private val title: String,
    private val listener: (String) -> Unit
) : Dialog(context) {

    private lateinit var colors: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_select_color)
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<ImageView>(R.id.tvClose).setOnClickListener {
            dismiss()
        }
        colors = arrayListOf(
            "5484ed",
            "a4bdfc",
            "46d6db",
            "7ae7bf",
            "51b749",
            "fbd75b",
            "ffb878",
            "ff887c",
            "dc2127",
            "dbadff"
        )
        // The row count is the list size divided by five with integer division. The ten colors
        // give two rows, and any colors past the last full row of five would not be shown.
        for (i in 0 until (colors.size / 5)) {
            val linearLayout = LinearLayout(context)
            linearLayout.orientation = LinearLayout.HORIZONTAL
            for (j in 0 until 5) {
                // Index is row-major: row 1, column 2 reads colors[7].
                val color = colors[i * 5 + j]
                val view = View(context)
                view.tag = color
                view.setBackgroundResource(R.drawable.background_circle)
                // Color.parseColor needs the '#' prefix, which the stored strings lack, and it
                // throws on a malformed value.
                ViewUtils.setBackgroundShape(view, Color.parseColor("#$color"))
                // Each swatch is 36dp square with 8dp margins on every side, so a row of five
                // takes 5 × 52 = 260dp of width.
                val dim =
                    ViewUtils.convertDpToPixel(36f, context).roundToInt()
                val offset = ViewUtils.convertDpToPixel(8f, context).roundToInt()
                val layoutParams = LinearLayout.LayoutParams(dim, dim)
                layoutParams.setMargins(offset, offset, offset, offset)
                linearLayout.addView(view, layoutParams)
                // The listener receives the bare hex string, as stored in the list.
                view.setOnClickListener {
                    listener.invoke(color)
                    dismiss()
                }
            }
            // Each row spans the container's width and wraps to its swatches' height.
            findViewById<LinearLayout>(R.id.colorContainer).addView(
                linearLayout,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }
}
