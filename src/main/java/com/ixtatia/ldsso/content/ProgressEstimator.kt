/*
 * Returns the budget minus the elapsed time, counted in milliseconds truncated to Int; zero is
 * returned, while a negative result throws TimeoutException.
 */
package com.ixtatia.ldsso.content

import java.util.concurrent.TimeoutException

internal object ProgressEstimator {

    fun remainingMillis(startMillis: Int, budgetMillis: Int): Int {
        return (budgetMillis - (System.currentTimeMillis().toInt() - startMillis))
            .takeIf { it >= 0 }
            ?: throw TimeoutException()
    }

}
