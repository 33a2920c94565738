package app.core

import com.talvotix.sdk.core.storage.LocalStorage
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

internal class StorageChanges(
    val storage: LocalStorage
) {
    /**
     * Subscribers first receive the latest id set, then the changes after they subscribe.
     */
    val changes = BehaviorSubject.create<String>()

    fun onUpdates(): Observable<String> = changes

    fun getClientId(): String = storage.clientId

    fun setClientId(id: String) {
        storage.clientId = id
        changes.onNext(id)
    }

    fun getClientIdSandbox(): String = storage.clientIdSandbox.orEmpty()

    fun setClientIdSandbox(id: String) {
        storage.setClientIdSandbox(id)
        changes.onNext(id)
    }

    /**
     * Writes the id into the slot of the given mode and notifies the observers.
     */
    fun changeId(id: String, isSandbox: Boolean) {
        if (isSandbox) setClientIdSandbox(id) else setClientId(id)
    }
}
