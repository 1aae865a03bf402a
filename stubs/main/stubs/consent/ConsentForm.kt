package stubs.consent

/**
 * Stands in for the ads consent form (GameSessionManager.googleConsent), which this build does not
 * have: the form is offered, and its answer is always that consent was not given. Only a test's own
 * call to answerGivenForTest makes it answer given.
 */
object ConsentForm {
    private var given = false

    /** Whether the form can be shown to the player. */
    const val isAvailable = true

    /** Shows the form; onResult gets whether the player gave consent. */
    fun request(onResult: (Boolean) -> Unit) = onResult(given)

    fun answerGivenForTest(given: Boolean) {
        this.given = given
    }
}
