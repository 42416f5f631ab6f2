/*
 * Reads accounts from a private shared-preferences file and deletes them by key; every read builds
 * fresh Account objects from the stored map.
 */
package com.fsck.k9

import android.content.Context

/**
 * The accounts kept in the app's storage: one entry per account, its uuid mapped to whether its
 * setup was finished.
 */
class Preferences(context: Context) {
    private val storage = context.getSharedPreferences("accounts", Context.MODE_PRIVATE)

    /**
     * Any stored value other than exactly true, including a non-boolean one, counts as unfinished.
     */
    val accounts: List<Account>
        get() = storage.all.map { (uuid, finished) -> Account(uuid, finished == true) }

    fun deleteAccount(accountUuid: String) {
        storage.edit().remove(accountUuid).commit()
    }
}
