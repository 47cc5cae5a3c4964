package screen

/** A view model that drives a whole screen; the screen hands it to its base through getScreenViewModel(). */
interface ScreenViewModel
