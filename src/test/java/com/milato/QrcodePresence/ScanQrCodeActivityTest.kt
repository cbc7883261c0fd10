/*
 * Robolectric test of ScanQrCodeActivity's reply. The scan helper builds the activity, which
 * requests permission and then starts the scanner. The helper then answers that scanner intent
 * with a given result code and data. The test grants fine location and simulates a GPS fix. It
 * then checks that a scanned badge comes back with those coordinates under RESULT_OK, and that a
 * cancelled scan finishes with RESULT_CANCELED.
 */
package com.milato.QrcodePresence

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanQrCodeActivityTest {
    private fun scan(resultCode: Int, data: Intent?): ScanQrCodeActivity {
        val activity = Robolectric.buildActivity(ScanQrCodeActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        // The intent answered here is the scanner intent, which the permission callback launches
        // during setup.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, data)
        return activity
    }

    @Test
    fun scanAnswersTheBadgeWithTheLastLocationOrCancels() {
        val application = RuntimeEnvironment.getApplication()
        // The permission is already granted, so the permission request answers at once and the
        // scanner starts without a dialog.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = 48.5
        location.longitude = 2.25
        // This sets the GPS provider's last known location, which getLastLocation reads before the
        // network provider.
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(location)

        // Intents.Scan.RESULT is the extra that ScanContract turns into the scan contents.
        val scanned = shadowOf(scan(Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "BADGE-7")))
        assertEquals(Activity.RESULT_OK, scanned.resultCode)
        val data = scanned.resultIntent
        assertEquals("BADGE-7", data.getStringExtra("qr_code_key"))
        // A delta of 0.0 demands an exact match, because the coordinates are copied without
        // arithmetic.
        assertEquals(48.5, data.getDoubleExtra("lat_key", 0.0), 0.0)
        assertEquals(2.25, data.getDoubleExtra("lon_key", 0.0), 0.0)

        // Null data gives null contents, so the activity answers RESULT_CANCELED and finishes.
        val cancelled = scan(Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }
}
