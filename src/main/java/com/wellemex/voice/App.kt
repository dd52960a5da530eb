/*
 * Initializes the LiveKit SDK once when the application process starts.
 */
package com.wellemex.voice

import android.app.Application
import io.livekit.android.LiveKit

/**
 * 进程启动时初始化 LiveKit。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        LiveKit.init(this)
    }
}
