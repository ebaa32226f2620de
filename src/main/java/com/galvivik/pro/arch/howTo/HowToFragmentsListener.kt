/*
 * Two callbacks, close and next, implemented by whoever hosts the caller.
 */
package com.galvivik.pro.arch.howTo

interface HowToFragmentsListener {
    fun close()
    fun next()
}
