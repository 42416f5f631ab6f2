/*
 * Starts Koin when the application is created, with one shared Preferences and one
 * BackgroundAccountRemover built on it; each get() resolves the app context or that Preferences.
 */
package com.quatavo.icloudmail

import android.app.Application
import com.fsck.k9.Preferences
import com.quatavo.icloudmail.account.BackgroundAccountRemover
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(module {
                single { Preferences(get()) }
                single { BackgroundAccountRemover(get()) }
            })
        }
    }
}
