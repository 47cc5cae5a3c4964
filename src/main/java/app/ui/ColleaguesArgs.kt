/*
 * Parcelable screen arguments that carry a list of colleagues, each with a name and an optional
 * company.
 */
package app.ui

import android.os.Parcelable
import app.args.ScreenArgs
import kotlinx.parcelize.Parcelize

@Parcelize
data class Colleague(val name: String, val company: String?) : Parcelable

@Parcelize
data class ColleaguesArgs(val colleagues: List<Colleague>) : ScreenArgs
