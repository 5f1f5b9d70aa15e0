// Stand-in for Anko's doAsync/uiThread (org.jetbrains.anko), a library no registry serves: only the members the app calls.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor: ExecutorService = Executors.newCachedThreadPool()

// Runs the task on a background thread; a throwable is logged, not thrown.
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            Log.e("doAsync", "task failed", t)
        }
    }
}

// Runs f on the main thread with the receiver, while the receiver is alive; false when it is gone.
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (receiver is Activity && receiver.isFinishing) return false
    Handler(Looper.getMainLooper()).post {
        val alive = weakRef.get()
        if (alive != null && !(alive is Activity && alive.isFinishing)) f(alive)
    }
    return true
}
