/*
 * Lists the game's event kinds, each paired with its lowercase string value.
 */
package app.network

enum class EventType(val value: String) {
  Fill("fill"),
  Swap("swap"),
  Draw("draw"),
  Play("play"),
  Ready("ready"),
  End("end"),
  React("react"),
  Pass("pass"),
  Bid("bid"),
  Take("take"),
  Join("join"),
  Next("next"),
  Announce("announce")
}
