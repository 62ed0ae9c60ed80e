/*
 * Appends timestamped trace lines to a text file in the app's cache directory, writing on one
 * background daemon thread. attach must run before log, because log silently drops messages while
 * no context is held or after it has been collected.
 */
package app.camera

import android.content.Context
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object TraceLogger {
    @Volatile
    private var contextRef: WeakReference<Context>? = null
    /**
     * A single worker keeps file appends in the order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "pp-trace").apply { isDaemon = true }
    }

    fun attach(context: Context) {
        contextRef = WeakReference(context.applicationContext ?: context)
    }

    fun log(scope: String, msg: String) {
        val context = contextRef?.get() ?: return
        val line = "${System.currentTimeMillis()} $scope $msg\n"
        runCatching {
            executor.execute {
                runCatching {
                    val f = File(context.cacheDir, "trace_ppcam.txt")
                    f.appendText(line)
                }
            }
        }
    }
}
