package app.restore

import android.view.View
import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistryOwner

// Walks up the view hierarchy and returns the first owner stored as a tag.
fun View.findOwner(): SavedStateRegistryOwner? {
    // Checks this view first; the walk ends at the first parent that is not a View.
    return generateSequence(this) { it.parent as? View }
        .mapNotNull { it.getTag(R.id.view_tree_saved_state_registry_owner) as? SavedStateRegistryOwner }
        .firstOrNull()
}

fun View.setOwner(owner : SavedStateRegistryOwner) {
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
