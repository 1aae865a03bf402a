package engine

/** What a game event does. */
enum class ActionType {
    DealReady, Ready, SimpleTap, Draw, ExchangeAnimDone, Play, PlayDone, CancelPlay, CancelDraw
}
