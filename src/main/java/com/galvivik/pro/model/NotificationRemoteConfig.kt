/*
 * Holds one enabled flag; App keeps an instance in its companion.
 */
package com.galvivik.pro.model

class NotificationRemoteConfig(val enabled: Boolean)
