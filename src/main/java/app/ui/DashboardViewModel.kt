package app.ui

import androidx.appcompat.app.AppCompatActivity

/** The activity base that BaseActivity builds on. */
open class DashboardViewModel : AppCompatActivity()
