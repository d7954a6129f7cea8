package com.selbelia.spring

import com.selbelia.spring.stubs.backend.SpringStandInBackend
import com.selbelia.spring.stubs.keystore.StandInAndroidKeyStore
import java.io.File

/** One stand-in backend for the whole test JVM: BuildConfig reads its address once per class loader. */
object TestBackend {
    /** The release manifest the stand-in publishes; absent until a test writes it. */
    val appUpdateManifest: File = File.createTempFile("app-update", ".json").apply { delete(); deleteOnExit() }

    fun start(): String = synchronized(System::class.java) {
        StandInAndroidKeyStore.install()
        System.getProperty("spring.apiBaseUrl")
            ?: SpringStandInBackend.start(settings = SpringStandInBackend.Settings(startingBalance = 10_000, adminIdentifiers = setOf("admin@screens.test"), appUpdateManifest = appUpdateManifest)).baseUrl.also {
                System.setProperty("spring.apiBaseUrl", it)
                System.setProperty("spring.appUpdateManifestUrl", "${it}app-update.json")
            }
    }
}
