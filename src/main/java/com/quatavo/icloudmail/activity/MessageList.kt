package com.quatavo.icloudmail.activity

import com.quatavo.icloudmail.ui.base.K9Activity

/**
 * The message list, opened by the interstitial after a successful login.
 */
class MessageList : K9Activity()
