package com.quatavo.icloudmail.ui.base

import androidx.appcompat.app.AppCompatActivity

/**
 * Base class of the app's screens.
 */
abstract class K9Activity : AppCompatActivity()
