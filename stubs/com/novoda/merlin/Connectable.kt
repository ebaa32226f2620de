// Stand-in for the connectivity library's Connectable (not served): the callback for a regained connection.
package com.novoda.merlin

interface Connectable {
    fun onConnect()
}
