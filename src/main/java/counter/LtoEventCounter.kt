/*
 * An EventCounter over LtoStorage, whose buildKey gives keys as counter.event.
 */
package counter

import lto.LtoStorage

internal class LtoEventCounter(storage: LtoStorage): EventCounter(storage)
