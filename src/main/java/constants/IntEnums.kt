package constants

/** The int values of an unboxed enum: a value is its ordinal + 1. */
object IntEnums {
    @JvmStatic fun values(count: Int) = IntArray(count) { it + 1 }

    @JvmStatic fun ordinal(value: Int) = value - 1
}
