package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Stores the initializer function to construct a ViewModel.
 */
class ViewModelInitializer<T : ViewModel>(
    val viewModelClass: Class<T>,
    initializer: CreationExtras.() -> T,
) {
    /**
     * Exposed so it can be run with a CreationExtras receiver to create T.
     */
    val initializer: CreationExtras.() -> T = initializer
}
