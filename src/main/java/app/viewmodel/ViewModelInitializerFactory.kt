/*
 * Lets ViewModels with constructor arguments be built through the lifecycle's provider. Each
 * initializer pairs a class with a function of the CreationExtras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * A [ViewModelProvider.Factory] that creates each ViewModel with the initializer given for its class.
 */
class ViewModelInitializerFactory(private vararg val initializers: ViewModelInitializer<*>) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Classes must match exactly. With duplicates, the first one listed wins, and a subclass
        // or an unlisted class throws.
        val found = initializers.firstOrNull { it.viewModelClass == modelClass }
            ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        // This unchecked cast depends on the initializer returning an instance of its
        // viewModelClass.
        return found.initializer(extras) as T
    }
}
