package app.viewmodel

import androidx.lifecycle.ViewModel

/**
 * Stores the initializer function to construct a ViewModel.
 */
class ViewModelInitializer<T : ViewModel>(
    val viewModelClass: Class<T>,
    initializer: CardSelection.() -> T,
) {
    /**
     * Exposed so it can be run with a CardSelection receiver to create T.
     */
    val initializer: CardSelection.() -> T = initializer
}
