/*
 * Gives every subclass one shared thread pool and a two-callback result contract. Subclasses
 * implement only computeResult. doInBackground wraps its outcome, onPostExecute unwraps it on the
 * main thread, and deliverResult picks the callback. A cancelled task reports an
 * InterruptedException through onError instead.
 */
package com.ixtatia.ldsso.fetch

import android.os.AsyncTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * This runs computeResult off the main thread and routes the outcome to onSuccess or onError. The
 * AsyncTask's progress and result types are erased to Any, so results travel as AsyncResult. Its
 * params keep their type: computeResult's varargs are an array of Params.
 */
internal abstract class ThreadPoolAsyncTask<Params, Progress, Result>(
    private val onSuccess: (Result?) -> Unit,
    private val onError: (Exception) -> Unit
) :
    AsyncTask<Params, Any, Any>() {

    companion object {
        private val CPU_COUNT = Runtime.getRuntime().availableProcessors()
        /**
         * CPU count minus one, clamped to the range 2 to 4. Eight CPUs give 4 and two CPUs give 2.
         */
        private val CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4))
        /**
         * Eight CPUs give 17.
         */
        private val MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1

        private val sThreadFactory = object : ThreadFactory {
            private val counter = AtomicInteger(1)

            override fun newThread(r: Runnable): Thread {
                // Names count up from 1 across all tasks in the process: AsyncTask #1, AsyncTask
                // #2, and so on.
                return Thread(r, "AsyncTask #" + counter.andIncrement)
            }
        }

        private val sPoolWorkQueue = LinkedBlockingQueue<Runnable>()

        val executor = ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 30,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory
        ).apply {
            // Idle core threads also end after 30 seconds, so the pool can shrink to zero between
            // downloads.
            allowCoreThreadTimeOut(true)
        }
    }

    override fun doInBackground(vararg params: Params): Any {
        return runInBackground(*params)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onPostExecute(result: Any) {
        // The unchecked cast holds because doInBackground returns only the AsyncResult built by
        // runInBackground.
        deliverResult(result as AsyncResult<Result>)
    }

    protected abstract fun computeResult(vararg p: Params): Result

    protected fun runInBackground(vararg params: Params): AsyncResult<Result> {
        return try {
            val result = computeResult(*params)
            AsyncResult(result)

        } catch (e: Exception) {
            // Any Exception from computeResult, such as an IOException, becomes an error result
            // instead of ending the worker thread.
            AsyncResult(e)
        }
    }

    override fun onCancelled() {
        super.onCancelled()
        // AsyncTask calls this in place of onPostExecute after cancel, so a cancelled task reports
        // through onError and never through onSuccess.
        onError(InterruptedException())
    }

    protected fun deliverResult(result: AsyncResult<Result>) {
        super.onPostExecute(result)
        val e: Exception? = result.error
        if (e != null) {
            onError(e)
        } else {
            onSuccess(result.value)
        }
    }
}
