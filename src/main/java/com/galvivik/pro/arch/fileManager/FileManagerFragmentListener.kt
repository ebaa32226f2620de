/*
 * Callbacks from the files tab and its images grid to the host.
 */
package com.galvivik.pro.arch.fileManager

interface FileManagerFragmentListener {
    fun showEditMode(show: Boolean)
    fun showSearchPage()
    fun firstTabSelected()
    fun secondTabSelected()
}
