package app.core

import io.reactivex.subjects.PublishSubject

class ChangeSubject {
    /**
     * Emits only to current subscribers; earlier values are not replayed.
     */
    val subject = PublishSubject.create<Any>()
}
