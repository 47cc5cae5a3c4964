package app

import android.os.Bundle
import app.inject.Injector
import app.ui.BaseActivity
import com.shoptalk.eu.mobile.R

/** The launcher: takes its dependencies from the graph, then hosts the screens in its container. */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        Injector.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
