/*
 * Holds either a computed value or the exception that prevented it, and the other field stays
 * null.
 */
package com.ixtatia.ldsso.fetch

internal class AsyncResult<Result> {

    val value: Result?
    val error: Exception?

    constructor(value: Result) {
        this.value = value
        this.error = null
    }

    constructor(error: Exception) {
        this.value = null
        this.error = error
    }
}
