package app.restore

import com.summitgames.rummy.R

/** Resource ids of the tags that views of the tree carry. */
object ViewTags {
    /** The [SavedStateOwner] set on a view, the same tag androidx's view-tree lookup reads. */
    val owner: Int = R.id.view_tree_saved_state_registry_owner
}
