package parcel

import app.args.ScreenArgs

/** A screen's arguments, put under their class name. */
interface ArgumentParcel : ScreenArgs
