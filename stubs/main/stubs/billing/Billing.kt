package stubs.billing

/**
 * Stands in for the store's billing service, which this build does not have: every purchase comes
 * back unpaid. Only a test's own call to answerPaidForTest makes it answer paid.
 */
object Billing {
    private var paid = false

    /** Buys product from the store; true only when the store answers that it is paid. */
    fun purchase(product: String) = paid

    fun answerPaidForTest(paid: Boolean) {
        this.paid = paid
    }
}
