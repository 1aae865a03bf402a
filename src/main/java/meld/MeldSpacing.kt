package meld

/** Gaps and paddings of the meld layout, in board units; large screens widen some of them. */
object MeldSpacing {
    private var cardGap = 12f
    private var meldGap = 20f
    private var margin = 5f

    fun setCardGap(gap: Float) { cardGap = gap }
    fun setMeldGap(gap: Float) { meldGap = gap }
    fun setMargin(value: Float) { margin = value }
    fun margin() = margin
    fun sidePadding() = margin
    fun topPadding() = margin
    fun cardSpacing() = cardGap * 2
    fun compactCardSpacing() = cardGap
    fun maxCardSpacing() = meldGap * 2
}
