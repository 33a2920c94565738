/*
 * Invokable action that resets the tracker's session counters whenever it is called.
 */
package campaign

internal class SessionResetAction(private val tracker: ImpressionTracker) : () -> Unit {
    override fun invoke() {
        tracker.resetSessionCounters()
    }
}
