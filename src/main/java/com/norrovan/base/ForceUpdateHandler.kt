/*
 * Watches the app-wide update config stream and, on the main thread, passes each accepted and
 * changed value to a callback that is built around this handler. showForceUpdateDialog builds a
 * non-cancellable dialog with localized copy, records a screen view and keeps the dialog so it can
 * be dismissed later. The subscription starts as soon as the handler is constructed. onDestroy
 * runs only if the handler is registered on a lifecycle, which this class does not do itself.
 */
package com.norrovan.base

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.shoptalk.eu.mobile.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import app.config.PreferencesStore
import app.ui.ForceUpdateConfigCallback
import app.ui.ForceUpdateMapper
import app.store.UpdateListener
import trackcapture.AnalyticsEvent
import trackcapture.AnalyticsTracker
import app.config.UpdateConfigs
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey

class ForceUpdateHandler(
    val activity: AppCompatActivity,
    private val updateListener: UpdateListener,
    private val strings: UiCopiesProvider,
    val preferences: PreferencesStore,
) : DefaultLifecycleObserver {

    /**
     * Properties
     * ==========
     */

    private val disposables = CompositeDisposable()

    /**
     * Holds the most recently shown dialog so onDestroy can dismiss it; it stays null until the
     * first show.
     */
    var dialog: AlertDialog? = null

    /**
     * Functionality
     * =============
     */

    init {
        // Monitor the config for force updates
        UpdateConfigs.config
            .filter(ForceUpdateMapper.mapper)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Only configs that the mapper's filter accepts and that differ from the previous
                // emission reach here. The callback is given this handler and is invoked with that
                // config.
                ForceUpdateConfigCallback(this)(it)
            }
            .let { disposables.add(it) }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Stops config emissions from opening a dialog for this activity after it is destroyed,
        // and closes a dialog still showing so its window does not outlive the activity.
        disposables.clear()
        dialog?.dismiss()
    }

    fun showForceUpdateDialog() {
        // Inflate dialog
        val builder = AlertDialog.Builder(activity, R.style.ForceUpdateDialog)
        // No parent is passed because the dialog supplies the window, so the root's layout_*
        // attributes are ignored.
        val view = activity.layoutInflater.inflate(R.layout.dialog_force_update, null)
        builder.setView(view)
        // Back presses and outside taps cannot close the dialog. It leaves the screen only through
        // the update button's action or onDestroy.
        builder.setCancelable(false)
        val dialog = builder.create()

        // Bind views
        view.findViewById<TextView>(R.id.tvTitle)?.apply {
            // The ?.apply calls skip any of these views that the layout lacks, so a missing view
            // leaves a blank field instead of a crash.
            text = strings.getCopy(UiCopyKey.FORCE_UPDATE_TITLE)
        }
        view.findViewById<TextView>(R.id.tvDesc)?.apply {
            text = strings.getCopy(UiCopyKey.FORCE_UPDATE_BODY)
        }
        view.findViewById<Button>(R.id.btUpdate)?.apply {
            text = strings.getCopy(UiCopyKey.UPDATE)
            setOnClickListener(ForceUpdateClickAction(
                updateListener = updateListener,
                activity = activity,
                strings = strings
            ))
        }

        // Analytics
        AnalyticsTracker.track(
            event = AnalyticsEvent.SCREEN_VIEW.value(),
            params = mutableMapOf(
                AnalyticsEvent.SCREEN_NAME.value() to "Force Update",
            )
        )

        // Show Dialog
        dialog.show()
        // Stored after show so that the dismiss call in onDestroy reaches the dialog that is
        // currently visible.
        this.dialog = dialog
    }
}
