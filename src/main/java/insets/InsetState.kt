package insets

import output.InsetTarget
import output.OutputWriter

/** Writes the insets of [InsetTarget] for a value to an [OutputWriter]. */
fun interface InsetState {
    fun apply(target: InsetTarget, writer: OutputWriter, value: Int)
}
