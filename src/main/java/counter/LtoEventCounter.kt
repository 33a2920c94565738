package counter

import lto.LtoStorage

/**
 * Needs LtoStorage, so its keys are built as counter.event.
 */
class LtoEventCounter(storage: LtoStorage): EventCounter(storage)
