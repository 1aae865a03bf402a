package app.restore

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Attaches a [SavedStateRegistry] to the lifecycle of its owner and restores or saves the registry's state.
 */
public class Restarter private constructor(private val registryOwner : SavedStateRegistryOwner) {

    private val registryController = SavedStateRegistryController.create(registryOwner)
    private val controller: SavedStateRegistry = registryController.savedStateRegistry
    private var restored = false

    public fun getSavedStateRegistry(): SavedStateRegistry = controller

    /**
     * Attaches the registry to the owner's lifecycle.
     * [performRestore] calls this first if it has not been called yet.
     *
     * @throws IllegalStateException if the Lifecycle is not in the INITIALIZED state
     */
    public fun attach() {
        val lifecycle = registryOwner.lifecycle
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        registryController.performAttach()
        // Marks the registry as attached, so performRestore calls attach at most once.
        restored = true
    }

    /**
     * Should be called to restore previous state from the savedState.
     *
     * @param savedState The state, if previously saved
     * @throws IllegalStateException if the owner's <i>Lifecycle</i> is already at least STARTED
     */
    public fun performRestore(savedState: Bundle?) {
        // Attaching here needs the lifecycle still INITIALIZED, or the check in attach throws.
        if (!restored) attach()

        val lifecycle = registryOwner.lifecycle
        // Restore is allowed while INITIALIZED or CREATED; once the owner is STARTED this throws.
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.currentState}"
        }
        registryController.performRestore(savedState)
    }

    /**
     * Should be called when it's the right time to save state.
     *
     * @param outBundle The bundle to save state to
     */
    public fun performSave(outBundle: Bundle) {
        controller.performSave(outBundle)
    }

    companion object Factory {

        /**
         * Lets Java callers write Restarter.create(owner) without naming the Factory companion.
         */
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner) : Restarter {
            return Restarter(owner)
        }
    }
}
