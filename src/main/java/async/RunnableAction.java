package async;

import kotlin.jvm.functions.Function0;

/** Adapter that runs a Kotlin [Function0] as a [Runnable]. */
public final class RunnableAction implements Runnable {
    public final Function0 action;

    public RunnableAction(Function0 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        // The value invoke returns is discarded. Exceptions propagate out of run.
        action.invoke();
    }
}
