package app.args

import android.os.Parcelable

/** The arguments a screen opens with; put in its arguments under the class's name. */
interface ScreenArgs : Parcelable
