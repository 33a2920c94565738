package app.core

import com.talvotix.sdk.core.storage.LocalStorage
import io.reactivex.subjects.PublishSubject

class StorageChanges(
    val storage: LocalStorage
) {
    /**
     * Subscribers only receive changes emitted after they subscribe; nothing is replayed.
     */
    val changes = PublishSubject.create<Any>()
}
