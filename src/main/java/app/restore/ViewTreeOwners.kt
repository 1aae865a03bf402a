package app.restore

import android.view.View

// Walks up the view hierarchy and returns the first owner stored as a tag.
fun View.findOwner(): SavedStateOwner? {
    // Checks this view first; the walk ends at the first parent that is not a View.
    return generateSequence(this) { it.parent as? View }
        .mapNotNull { it.getTag(ViewTags.owner) as? SavedStateOwner }
        .firstOrNull()
}

fun View.setOwner(owner : SavedStateOwner) {
    setTag(ViewTags.owner, owner)
}
