package app.ui.resources

import android.content.Context

/** Finds the drawable the server's names stand for (avatars, reactions); 0 when there is none. */
object GameIconResolver {
    fun getDrawableId(name: String, context: Context) =
        context.resources.getIdentifier(name, "drawable", context.packageName)

    fun getReactionIcon(name: String, context: Context) = getDrawableId(name, context)
}
