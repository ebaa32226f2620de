package com.galvivik.pro.model

/** A stored local notification; its id is the request code of its alarm. */
class NotificationObject(val id: Int)
