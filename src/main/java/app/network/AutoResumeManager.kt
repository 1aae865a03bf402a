/*
 * Reconnects to the game server after a drop and brings the local game back in line with the
 * server's event history. Construction starts the first connection and a 30-second deadline. The
 * ConnectionListener callbacks schedule retries on disconnect. A "resume" message replays missed
 * events, checks or resends this client's sent events, and ends the attempt through finishResume.
 */
package app.network

import android.util.Log
import androidx.lifecycle.viewModelScope
import engine.GameManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AutoResumeManager(private val serverUrl: String, private val currentIndex: Int) : ConnectionListener {
  private var retryCount = 0
  /**
   * True from scheduling a retry until tryResume runs; disconnects in that window are neither
   * counted nor retried.
   */
  private var retrying = false
  /**
   * Set once the connection opens and never cleared, so any later disconnect ends the resume as
   * failed instead of retrying.
   */
  private var connected = false
  /** The outcome is reported: a later timeout, drop or resume reports nothing more. */
  private var finished = false
  var isResumed = false
    private set
  /**
   * Non-resume messages that arrive before the outcome; replayed in order to GameManager only on
   * success, dropped on failure.
   */
  private var messageBuffer = mutableListOf<HashMap<String, Any>>()

  init {
    Log.d("Autoresume", "autoresume start")

    tryResume()

    // Weak reference: the delayed coroutine does not keep the manager alive, and if it is
    // collected first the timeout is skipped.
    val weakRef = WeakReference(this)
    GameManager.getInstance().getGameViewModel()?.viewModelScope?.launch {
      delay(30_000L)
      weakRef.get()?.let { if (!it.isResumed) it.finishResume(false) }
    }
  }

  override fun onDisconnected(clean: Boolean) {
    if (connected) {
      Log.d("Autoresume", "disconnected after reco -> stop")
      finishResume(false)
    } else if (retrying) {
      Log.d("Autoresume", "autoresume disconected during willTryAfterDelay")
    } else if (++retryCount > 15) {
      Log.d("Autoresume", "autoresume too many retry")
      finishResume(false)
    } else {
      Log.d("Autoresume", "autoresume retrying")

      val weakRef = WeakReference(this)
      // launch returns a Job, so retrying is true only when the view model and its scope exist.
      retrying = GameManager.getInstance().getGameViewModel()?.viewModelScope?.launch {
        delay(1_000L)
        weakRef.get()?.tryResume()
      } != null
      // Without the game screen no retry can be scheduled: the resume has failed.
      if (!retrying) finishResume(false)
    }
  }

  override fun onMessage(message: HashMap<String, Any>) {
    when (message["event"] as? String) {
      "resume" -> {
        @Suppress("UNCHECKED_CAST")
        val history = message["history"] as? ArrayList<HashMap<String, Any>>
        Log.d("Autoresume", "autoresume history $history")
        val model = GameManager.getInstance().getGameModel()
        val events = model.parseEvents(history ?: ArrayList())
        val storedMaxIndex = model.eventQueue.getLastIndex()
        var eventMaxIndex = currentIndex
        val sentEventsDuringResume = ArrayList(model.sentEvents)
        model.setResuming(true)
        model.setMaster(message["master"] as? String)
        var missingEvents = false
        events.forEach { event ->
          val receivedEventSameThanMine = sentEventsDuringResume.any { event.isSameAs(it.event) }
          val eventIdx = event.getIndex() ?: 0
          if (eventIdx > eventMaxIndex) eventMaxIndex = eventIdx
          // Only events we did not send, at or after our last stored index, are played. At an
          // equal index, play requires a match with our last stored event. With stored index 10,
          // event 9 is skipped and 11 is played.
          if (!receivedEventSameThanMine && (eventIdx >= storedMaxIndex)) {
            if (eventIdx == storedMaxIndex && model.eventQueue.getLastEvent()?.matches(event) != true) {
              return@forEach
            }
            // we can play this event
            model.eventQueue.play(event)
            missingEvents = true
          }
        }

        sentEventsDuringResume.forEach {
          // we sent event but they might not have received them (ie after their disconnection)
          val resentTooEarly = it.event.getIndex() ?: 0 > eventMaxIndex
          // A sent event is checked, not resent, when its index is not above eventMaxIndex and is
          // either below it or shared by a history event from the same player. With max 7, a sent
          // index-7 event with no such match is resent.
          if (!resentTooEarly && ((it.event.getIndex() ?: 0) != eventMaxIndex || events.any { e -> e.getIndex() == it.event.getIndex() && e.getPlayer() == it.event.getPlayer() })) {
            // I should have keep the same events
            for (event in events) {
              if (event.getIndex() == it.event.getIndex() && event.getPlayer() == it.event.getPlayer()) {
                // A different kind, content or args at the same index and player means the
                // histories diverged: fail and return without reporting success.
                if (event.getKind() != it.event.getKind() || event.getContent() != it.event.getContent() || event.getArgs() != it.event.getArgs()) {
                  Log.d("Autoresume", "autoresume receive different event from what I played")
                  finishResume(false)
                  return
                }
              }
            }
          } else {
            // resent the messages wes sent before resume
            Log.d("Autoresume", "autoresume send event ${it.event.getName()}")
            model.sendEvent(it.event, it.next, it.nextDelay)
          }
        }

        // Resuming stays on when events were replayed; it is switched off here only if nothing had
        // to be played.
        if (!missingEvents) {
          model.setResuming(false)
        }
        finishResume(true)
      }

      // messages without an event name are ignored
      null -> {}

      else -> {
        messageBuffer.add(message)
      }
    }
  }

  override fun onConnected() {
    Log.d("Autoresume", "autoresume connected")
    connected = true
  }

  fun finishResume(success: Boolean) {
    if (finished) return
    finished = true
    if (success) {
      isResumed = true
      Log.d("Autoresume", "autoresume success")
      GameManager.getInstance().onResumeSucceeded()
      messageBuffer.forEach {
        Log.d("Autoresume", "autoresume handling message received during resume")
        GameManager.getInstance().handleMessage(it)
      }
    } else {
      Log.d("Autoresume", "autoresume failure")
      GameManager.getInstance().onResumeFailed()
    }
  }

  fun tryResume() {
    Log.d("Autoresume", "autoresume try")
    NetworkClient.getInstance().connect(this, serverUrl, currentIndex)
    retrying = false
  }
}
