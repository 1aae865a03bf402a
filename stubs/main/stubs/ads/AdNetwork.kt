package stubs.ads

/**
 * Stands in for the ad network's SDK, which this build does not have: there is never an ad, so a
 * load reports none available and a show reports the ad closed at once, having shown nothing.
 */
object AdNetwork {
    /** Loads an interstitial; true when one is ready to show. */
    fun load() = false

    /** Shows the loaded interstitial; onClosed runs once it is gone. */
    fun show(onClosed: () -> Unit) = onClosed()

    /** Releases the loaded ad. */
    fun destroy() {}
}
