package profile

import kotlinx.parcelize.Parcelize
import parcel.AcceptRejectParcel

/** Opens the More screen of the signed-in registration. */
@Parcelize
data object ProfileArgs : AcceptRejectParcel
