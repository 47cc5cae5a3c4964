/*
 * Lets a disposable be added to a composite through a named extension.
 */
package app.rx

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

fun CompositeDisposable.addDisposable(disposable: Disposable) = add(disposable)
