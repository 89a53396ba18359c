package com.cyvilio.android

import android.app.Application
import com.cyvilio.android.data.MeuPdvRepository
import com.cyvilio.android.data.SecureSessionStore
import com.cyvilio.android.network.CloudApi

class MeuPdvApplication : Application() {
    lateinit var repository: MeuPdvRepository
        private set

    override fun onCreate() {
        super.onCreate()
        repository = MeuPdvRepository(
            context = this,
            api = CloudApi(),
            sessionStore = SecureSessionStore(this)
        )
        // Runs on every process start, once the repository exists and before any activity can read
        // it.
        repository.scheduleAllAccountSync()
    }
}
