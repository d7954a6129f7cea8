package com.selbelia.spring

import com.selbelia.spring.stubs.backend.SpringStandInBackend
import com.selbelia.spring.stubs.keystore.StandInAndroidKeyStore

/** One stand-in backend for the whole test JVM: BuildConfig reads its address once per class loader. */
object TestBackend {
    fun start(): String = synchronized(System::class.java) {
        StandInAndroidKeyStore.install()
        System.getProperty("spring.apiBaseUrl")
            ?: SpringStandInBackend.start(settings = SpringStandInBackend.Settings(adminIdentifiers = setOf("admin@screens.test"))).baseUrl.also { System.setProperty("spring.apiBaseUrl", it) }
    }
}
