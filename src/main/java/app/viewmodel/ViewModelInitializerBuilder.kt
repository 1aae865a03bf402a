package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

/**
 * Collects ViewModel initializers and builds a factory from them.
 */
class ViewModelInitializerBuilder {
    /**
     * Holds initializers in the order they were added.
     */
    private val initializers = mutableListOf<ViewModelInitializer<*>>()

    /** Add a ViewModel with its initializer extension function */
    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: CreationExtras.() -> T) {
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }

    /**
     * Copies the list into a fresh array, so initializers added after build() do not reach the
     * returned factory.
     */
    fun build(): ViewModelProvider.Factory = ViewModelInitializerFactory(*initializers.toTypedArray())
}
