package parcel

import app.args.ScreenArgs

/** The arguments that a profile screen opens with. */
interface AcceptRejectParcel : ScreenArgs
