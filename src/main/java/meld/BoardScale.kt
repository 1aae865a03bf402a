/*
 * Shared scale settings: meldScale is the lowest layout scale before rows overlap, and cardScale
 * shrinks the default card size.
 */
package meld

object BoardScale {
    var meldScale = 0.85f
    var cardScale = 0.70f
}
