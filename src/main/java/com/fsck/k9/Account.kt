/*
 * Holds one stored account: its uuid and whether its setup was finished.
 */
package com.fsck.k9

class Account(val uuid: String, val isFinishedSetup: Boolean)
