// Stand-in for Android-SpinKit's SpinKitView (com.github.ybq:Android-SpinKit, not served here):
// only what the app uses, a loading spinner placed from layouts, here a plain indeterminate ProgressBar.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class SpinKitView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyle,
) : ProgressBar(context, attrs, defStyleAttr) {
    init {
        isIndeterminate = true
    }
}
