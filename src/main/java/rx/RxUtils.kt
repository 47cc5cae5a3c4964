/*
 * Turns a view's clicks into an RxJava Observable of Unit through RxBinding.
 */
package rx

import android.view.View
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.core.Observable

object RxUtils {
    fun clicks(view: View): Observable<Unit> = view.clicks()
}
