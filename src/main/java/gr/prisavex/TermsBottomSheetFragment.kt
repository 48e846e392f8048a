/*
 * Bottom-sheet dialog that shows one of two fixed web pages in a WebView, chosen by
 * isTermsInternal. onCreateView sets a show listener that expands the sheet to nearly full screen,
 * and onViewCreated loads the page. The flag is written in onSaveInstanceState and read back in
 * onCreate, so a recreated sheet shows the same page with its styled theme and window animation.
 */
package gr.prisavex

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

@SuppressLint("SetJavaScriptEnabled")
class TermsBottomSheetFragment(var isTermsInternal: Boolean = false) : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The dialog already exists when onCreateView runs, so this listener is set before it
        // shows. The height is the raw screen height in pixels minus 140; for example, 2000 px
        // gives 1860 px for both the maximum and the peek height.
        dialog?.setOnShowListener { dialogInterface ->
            (dialogInterface as BottomSheetDialog).findViewById<FrameLayout?>(com.google.android.material.R.id.design_bottom_sheet)?.let {
                BottomSheetBehavior.from(it).apply {
                    state = BottomSheetBehavior.STATE_EXPANDED
                    maxHeight = Resources.getSystem().displayMetrics.heightPixels - 140
                    peekHeight = Resources.getSystem().displayMetrics.heightPixels - 140
                }
            }
        }

        return inflater.inflate(R.layout.dialog_terms, container?.findViewById(R.id.termsContainer), false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated fragment gets the default flag, so the saved one is restored.
        savedInstanceState?.let { isTermsInternal = it.getBoolean("isTermsInternal") }
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isTermsInternal", isTermsInternal)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<WebView>(R.id.webView).apply {
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            // True loads the terms-of-use page and false the privacy-policy page, with JavaScript
            // enabled and links kept inside the WebView.
            loadUrl(if (isTermsInternal) "https://www.terms.example/terms-of-use/" else "https://www.terms.example/privacy-policy")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Applies the sheet's window animation style once the dialog window exists.
        dialog?.window?.attributes?.windowAnimations = R.style.BottomSheetAnimations
    }
}
