/*
 * Resolves the login screen's views once from the root passed to bind and keeps them as non-null
 * typed fields, so every id must exist in that layout or construction fails. The constructor is
 * private, and bind has no JvmStatic, so Java reaches it through the Companion.
 */
package com.norrovan.login.databinding

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.shoptalk.eu.mobile.R

/** The views of fragment_login. */
class FragmentLoginBinding private constructor(private val rootView: View) : ViewBinding {
    val etUname: EditText = rootView.findViewById(R.id.etUname)
    val etPass: EditText = rootView.findViewById(R.id.etPass)
    val ivClearUname: View = rootView.findViewById(R.id.ivClearUname)
    val ivClearPass: View = rootView.findViewById(R.id.ivClearPass)
    val ivShowPwd: ImageView = rootView.findViewById(R.id.ivShowPwd)
    val clError: View = rootView.findViewById(R.id.clError)
    val tvError: TextView = rootView.findViewById(R.id.tvError)
    val relativeLayout2: View = rootView.findViewById(R.id.relativeLayout2)
    /**
     * btLogin is typed as TextView, so a Button or any other TextView subclass in the layout fits.
     */
    val btLogin: TextView = rootView.findViewById(R.id.btLogin)
    val pbLogin: View = rootView.findViewById(R.id.pbLogin)
    val tvForgetPwd: TextView = rootView.findViewById(R.id.tvForgetPwd)
    val tvEmail: TextView = rootView.findViewById(R.id.tvEmail)
    val tvPassword: TextView = rootView.findViewById(R.id.tvPassword)
    val tvBuildInfo: TextView = rootView.findViewById(R.id.tvBuildInfo)

    override fun getRoot(): View = rootView

    companion object {
        fun bind(view: View) = FragmentLoginBinding(view)
    }
}
