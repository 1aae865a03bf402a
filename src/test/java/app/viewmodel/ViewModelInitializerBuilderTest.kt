/*
 * Checks that a factory built by ViewModelInitializerBuilder creates only the classes it was given
 * initializers for. The provider's key reaches the initializer through VIEW_MODEL_KEY, and any
 * other class makes the provider throw IllegalArgumentException.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ViewModelInitializerBuilderTest {
    class Named(val key: String) : ViewModel()
    class Unknown : ViewModel()

    @Test fun createsTheAddedClassesOnly() {
        val factory = ViewModelInitializerBuilder().apply {
            addInitializer(Named::class) { Named(this[ViewModelProvider.VIEW_MODEL_KEY]!!) }
        }.build()
        val provider = ViewModelProvider(ViewModelStore(), factory)
        assertEquals("deck", provider["deck", Named::class.java].key)
        assertThrows(IllegalArgumentException::class.java) { provider[Unknown::class.java] }
    }
}
