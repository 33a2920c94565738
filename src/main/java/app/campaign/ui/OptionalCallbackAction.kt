package app.campaign.ui

/**
 * Custom type that encapsulates optional callback function.
 */
internal class OptionalCallbackAction(private val action: (() -> Unit)?) : () -> Unit {
    /**
     * A null action makes this a no-op, never an exception.
     */
    override fun invoke() {
        action?.invoke()
    }
}
