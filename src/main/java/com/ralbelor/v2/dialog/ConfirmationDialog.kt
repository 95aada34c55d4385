/*
 * Shows a title-less, full-screen dialog with a message and two buttons. The window background is
 * made transparent so only the layout's own drawing shows. Each button dismisses the dialog and
 * then runs its optional callback.
 */
package com.ralbelor.v2.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.ralbelor.R

class ConfirmationDialog(
    context: Context,
    private val message: String,
    private val positiveButtonText: String? = null,
    private val negativeButtonText: String? = null,
    private val onPositiveClick: (() -> Unit)? = null,
    private val onNegativeClick: (() -> Unit)? = null
) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_confirmation)
        findViewById<TextView>(R.id.tvMessage).text = message
        // Button labels are replaced only when text was given; otherwise the layout's own labels
        // stay.
        positiveButtonText?.also { findViewById<AppCompatButton>(R.id.btnPositive).text = it }
        negativeButtonText?.also { findViewById<AppCompatButton>(R.id.btnNegative).text = it }
        findViewById<AppCompatButton>(R.id.btnPositive).setOnClickListener {
            // Dismissal happens before the callback, so the dialog closes even when no callback
            // was passed.
            dismiss()
            onPositiveClick?.invoke()
        }
        findViewById<AppCompatButton>(R.id.btnNegative).setOnClickListener {
            dismiss()
            onNegativeClick?.invoke()
        }
    }

    override fun onStart() {
        super.onStart()
        // Set after super.onStart so the sizing applies to the live window and the dialog spans
        // the whole screen each time it starts.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
