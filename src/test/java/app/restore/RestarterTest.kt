/*
 * Checks Restarter's saved-state registry through a small owner. The owner's lifecycle comes from
 * a LifecycleRegistry and its registry from the Restarter. The cases cover a save and restore
 * round trip, the lifecycle states that forbid attach and restore, and finding the owner from a
 * view tree.
 */
package app.restore

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistryOwner
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestarterTest {
    /**
     * registry is declared before restarter, so the lifecycle getter already returns it while
     * Restarter.create runs. A new LifecycleRegistry starts at INITIALIZED.
     */
    private class Owner : SavedStateRegistryOwner {
        val registry = LifecycleRegistry(this)
        val restarter = Restarter.create(this)
        override val lifecycle get() = registry
        override val savedStateRegistry get() = restarter.getSavedStateRegistry()
    }

    @Test fun savesAndRestoresAProvidersState() {
        val before = Owner()
        // performSave gathers the bundle of every registered provider, here the one keyed score,
        // into saved.
        before.restarter.getSavedStateRegistry().registerSavedStateProvider("score") { Bundle().apply { putInt("points", 42) } }
        val saved = Bundle()
        before.restarter.performSave(saved)

        // A second owner stands for the recreated screen: restoring saved into it makes the score
        // bundle with 42 consumable once.
        val after = Owner()
        after.restarter.performRestore(saved)
        assertEquals(42, after.restarter.getSavedStateRegistry().consumeRestoredStateForKey("score")!!.getInt("points"))
    }

    @Test fun refusesAttachAfterInitAndRestoreAfterStart() {
        // Once the lifecycle has moved to CREATED, attach throws.
        val created = Owner().apply { registry.currentState = Lifecycle.State.CREATED }
        assertThrows(IllegalStateException::class.java) { created.restarter.attach() }

        // A restore while INITIALIZED succeeds. After the owner reaches STARTED, a further restore
        // throws with the message checked below.
        val started = Owner().apply { restarter.performRestore(null); registry.currentState = Lifecycle.State.STARTED }
        val e = assertThrows(IllegalStateException::class.java) { started.restarter.performRestore(null) }
        assertEquals("performRestore cannot be called when owner is STARTED", e.message)
    }

    @Test fun findsTheOwnerSetUpTheViewTree() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val parent = FrameLayout(context)
        val child = View(context).also { parent.addView(it) }
        val owner = Owner()
        // The owner is set on the parent only. findOwner on the child still finds it, while a view
        // with no owner in its tree gets null.
        parent.setOwner(owner)
        assertSame(owner, child.findOwner())
        assertNull(View(context).findOwner())
    }
}
