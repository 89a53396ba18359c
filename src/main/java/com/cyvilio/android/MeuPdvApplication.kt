/*
 * Builds the app-wide repository when the process starts and schedules sync for every account, so
 * the repository exists before any activity reads it.
 */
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
            // The Java system property cyvilio.apiBaseUrl, when set, points the app at another server.
            api = System.getProperty("cyvilio.apiBaseUrl")?.let(::CloudApi) ?: CloudApi(),
            sessions = SecureSessionStore(this)
        )
        // Runs only after the assignment, because repository is lateinit and would throw if read
        // earlier.
        repository.scheduleAllAccountSync()
    }
}
