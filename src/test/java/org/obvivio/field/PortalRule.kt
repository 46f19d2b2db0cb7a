package org.obvivio.field

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.obvivio.field.data.FieldSyncWorker
import org.obvivio.field.stubs.StandInPortal

// Starts the stand-in portal, points the portal setting at it, and gives the app a test WorkManager
// (Robolectric runs no manifest initialiser). The sync worker runs when a test calls sync().
class PortalRule : ExternalResource() {
    lateinit var portal: StandInPortal
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        portal = StandInPortal().start()
        System.setProperty("field.portal", portal.baseUrl)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    override fun after() {
        portal.close()
        System.clearProperty("field.portal")
    }

    fun sync() = runBlocking { TestListenableWorkerBuilder<FieldSyncWorker>(context).build().doWork() }
}
