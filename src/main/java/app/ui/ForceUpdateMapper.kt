package app.ui

import com.norrovan.core.classes.AppConfig
import io.reactivex.functions.Predicate

/** Lets through the configs that carry a minimum version for the force-update check. */
object ForceUpdateMapper {
    val mapper = Predicate<AppConfig> { it.minimumVersion > 0f }
}
