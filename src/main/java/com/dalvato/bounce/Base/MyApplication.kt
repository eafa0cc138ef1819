/*
 * Application that stores itself in a static field at construction, so applicationContext() can
 * return the app context anywhere; MultiDex is installed when the base context is attached.
 */
package com.dalvato.bounce.Base

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

class MyApplication : Application() {
    init {
        instance = this
    }

    companion object {
        private var instance: MyApplication? = null
        fun applicationContext() : Context {
            return instance!!.applicationContext
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        MyApplication.applicationContext()
    }
}
