/*
 * A plain AppCompatTextView with only the constructor that layout inflation uses.
 */
package com.norrovan.base

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class PradarshanTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
