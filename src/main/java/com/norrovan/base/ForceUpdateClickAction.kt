package com.norrovan.base

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.copies.UiCopiesProvider
import app.store.UpdateListener

/** The force-update dialog's button: goes to the update. The dialog stays, so the app can't be used. */
class ForceUpdateClickAction(
    private val updateListener: UpdateListener,
    private val activity: AppCompatActivity,
    private val strings: UiCopiesProvider,
) : View.OnClickListener {
    override fun onClick(view: View) {
        updateListener.onUpdate(activity)
    }
}
