package sponsor

import common.BaseParcel
import kotlinx.parcelize.Parcelize

/** A sponsor as the server lists it: what its details dialog shows and the link its name opens. */
@Parcelize
data class SponsorDetailsArgs(val id: Int, val name: String, val logoUrl: String?, val description: String?, val link: String?) : BaseParcel
