package app.inject

/** Hands out an instance on each call, like javax.inject.Provider. */
fun interface InstanceProvider<T> {
    fun get(): T
}
