// Stand-in for Material's MaterialTextView: served only as an AAR that needs the library's
// generated R, so here it is a plain TextView.
package com.google.android.material.textview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

open class MaterialTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs)
