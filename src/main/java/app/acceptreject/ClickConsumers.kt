/*
 * Wrap a no-argument lambda as an RxJava Consumer of Unit, so each emitted value runs the lambda.
 */
package app.acceptreject

import io.reactivex.rxjava3.functions.Consumer

class FunctionConsumer(@Suppress("unused") val id: Int, private val action: () -> Unit) : Consumer<Unit> {
    override fun accept(t: Unit) = action()
}

class ActionConsumer(private val action: () -> Unit) : Consumer<Unit> {
    override fun accept(t: Unit) = action()
}
