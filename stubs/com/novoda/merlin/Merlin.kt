// Plain stand-in for the connectivity library's Merlin (not served): only bind() and unbind() are
// called, on an instance the app never creates, so both do nothing.
package com.novoda.merlin

class Merlin {
    /**
     * Merlin's bind starts watching connectivity; here it starts nothing.
     */
    fun bind() {}

    fun unbind() {}
}
