package app.ui.resources

import android.content.Context
import com.summitgames.rummy.R

/** Finds the drawables named by the server's keys: avatars, reactions, badges and country flags. */
object GameIconResolver {
    /** The drawable of that name; 0 when there is none. */
    fun getDrawableId(name: String, context: Context) =
        context.resources.getIdentifier(name, "drawable", context.packageName)

    fun getReactionIcon(name: String, context: Context) = getDrawableId(name, context)

    private fun find(name: String, context: Context) = getDrawableId(name, context).takeIf { it != 0 } ?: -1

    /** The avatar's drawable, or the placeholder for an unknown one. */
    fun avatarResId(avatar: String, context: Context) = find(avatar, context).takeIf { it >= 0 } ?: R.drawable.avatar_placeholder

    /** The badge's drawable; -1 when there is none. */
    fun badgeResId(badge: String, context: Context) = if (badge.isEmpty()) -1 else find("badge_$badge", context)

    /** The country's flag; -1 when there is none. */
    fun flagResId(country: String, context: Context) = if (country.isEmpty()) -1 else find("flag_$country", context)
}
