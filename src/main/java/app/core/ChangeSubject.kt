/*
 * Wraps an RxJava PublishSubject, so values pushed through onNext reach only the subscribers
 * present at that moment.
 */
package app.core

import io.reactivex.subjects.PublishSubject

class ChangeSubject<T : Any> {
    val subject = PublishSubject.create<T>()

    fun onNext(value: T) = subject.onNext(value)
}
