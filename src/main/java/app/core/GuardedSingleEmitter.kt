/*
 * Wraps a SingleEmitter and forwards every call to it, except that onSuccess and onError are
 * dropped once the delegate is disposed.
 */
package app.core

import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Cancellable

class GuardedSingleEmitter(val delegate: SingleEmitter<Any>) : SingleEmitter<Any> {

    override fun setDisposable(disposable: Disposable?) =
        delegate.setDisposable(disposable)

    override fun setCancellable(cancellable: Cancellable?) =
        delegate.setCancellable(cancellable)

    override fun isDisposed(): Boolean =
        delegate.isDisposed

    override fun tryOnError(error: Throwable): Boolean =
        delegate.tryOnError(error)

    override fun onSuccess(value: Any) {
        if (!delegate.isDisposed) delegate.onSuccess(value)
    }

    /**
     * Unlike tryOnError, which reports whether the error was delivered, this discards an error
     * after disposal without handing it to the delegate.
     */
    override fun onError(error: Throwable) {
        if (!delegate.isDisposed) delegate.onError(error)
    }

}
