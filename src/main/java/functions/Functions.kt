package functions

import output.OutputWriter

/** Writes a sheet's value to an [OutputWriter]. */
fun interface SheetHost {
    fun invoke(writer: OutputWriter, value: Int)
}

/** Hands out the instance that is kept across configuration changes. */
fun interface NonConfigurationSupplier {
    fun getNonConfigurationInstance(): Any?
}
