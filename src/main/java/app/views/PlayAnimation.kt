package app.views

import android.view.View
import android.view.animation.AnimationUtils

/** Fades the view in. */
fun View.playAnimation() = startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in))
