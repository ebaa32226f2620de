package com.galvivik.pro.model

/**
 * One download. Progress is in percent, -1 when the size is unknown; sizes are in bytes. The
 * second file stays null for a single-file download.
 */
data class DownloadObject(
    val id: Long,
    val url: String,
    val title: String?,
    val fileSize: Long? = null,
    val firstProgress: Int? = 0,
    val secondFileUrl: String? = null,
    val secondFileSize: Long? = null,
    val secondProgress: Int? = null,
    val inProgress: Boolean = true,
    val completed: Boolean = false
)
