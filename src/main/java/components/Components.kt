package components

import android.content.Context
import com.google.firebase.inject.Provider

/** A component made from the app's context and a provider of its supplier. */
class ComponentImpl(val context: Context, val supplier: Provider<ComponentSupplier>)

interface ComponentSupplier
