package app.restore

import androidx.savedstate.SavedStateRegistryOwner

/** The owner whose saved state [Restarter] attaches, restores and saves: androidx's [SavedStateRegistryOwner]. */
typealias SavedStateOwner = SavedStateRegistryOwner
