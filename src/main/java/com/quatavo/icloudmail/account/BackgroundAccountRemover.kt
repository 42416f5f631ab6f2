/*
 * Runs each account deletion on a new thread so the synchronous commit never blocks the caller;
 * nothing reports when it has finished.
 */
package com.quatavo.icloudmail.account

import com.fsck.k9.Preferences
import kotlin.concurrent.thread

/**
 * Removes accounts off the main thread; callers don't wait for the removal.
 */
class BackgroundAccountRemover(private val preferences: Preferences) {
    fun removeAccountAsync(accountUuid: String) {
        thread { preferences.deleteAccount(accountUuid) }
    }
}
