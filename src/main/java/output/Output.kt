package output

/** Takes written values in order. */
interface OutputWriter {
    fun putBoolean(value: Boolean)
    fun putInt(value: Int)
}

/** What an inset state is written for. */
interface InsetTarget
