// Stand-in for Anko (not served by Maven Central): only the members this app calls.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What a [doAsync] task runs in: a weak hold on the object that started it. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor = Executors.newCachedThreadPool { Thread(it, "anko-async").apply { isDaemon = true } }
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [task] on a background thread; a throw ends the task and is kept in the returned future. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> { context.task() }
}

/** Posts [f] to the main thread with the starting object, or null once that object is gone. */
fun <T> AnkoAsyncContext<T>.onComplete(f: (T?) -> Unit) {
    val receiver = weakRef.get()
    mainHandler.post { f(receiver) }
}
