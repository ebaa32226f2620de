/*
 * Callbacks from the browser fragments to the activity that hosts them.
 */
package com.galvivik.pro.arch.newApp

interface BrowserFragmentListener {
    fun showInterestial()
    fun mustCheckPermission()
    fun showBadge()
    fun hideBadge()
    fun goToDownloads()
    fun showFilesTooltip()
    fun closeActivity()
}
