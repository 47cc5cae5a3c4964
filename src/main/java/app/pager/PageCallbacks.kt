package app.pager

/** A screen that can be a page of a pager. */
interface PageCallbacks {
    fun onPageShown()
    fun onPageHidden()
    fun onPageSelected(position: Int)
    fun handlesBackPress(): Boolean
}
