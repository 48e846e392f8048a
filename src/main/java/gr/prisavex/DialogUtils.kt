/*
 * Window adjustments for an already built Dialog; both functions do nothing when the dialog has no
 * window.
 */
package gr.prisavex

import android.app.Dialog
import android.view.Gravity
import android.view.WindowManager

import androidx.core.content.ContextCompat

fun Dialog.addDim(amount: Float = 0.8f) {
    window?.apply{
        // The default 0.8 darkens the content behind most of the way, and the dim takes effect
        // only with FLAG_DIM_BEHIND set.
        attributes.dimAmount = amount
        addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }
}

fun Dialog.buildLayout() {
    window?.apply {
        // Full width on phones, content width on larger screens
        setLayout(
            if(context.resources.configuration.smallestScreenWidthDp < 600) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
        // Centers the dialog vertically and gives its window the inset background drawable.
        setGravity(Gravity.CENTER_VERTICAL)
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_dialog_inset))
    }
}
