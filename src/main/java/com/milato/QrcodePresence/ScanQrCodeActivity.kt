/*
 * Returns a scanned QR code with the device position to whichever activity started this one. On
 * creation it asks for fine location permission. Whatever the answer, it then opens a scanner
 * limited to QR codes. When the scanner returns, the code is sent back with the last known
 * latitude and longitude under RESULT_OK, or RESULT_CANCELED is sent when nothing was read. The
 * activity finishes in both cases.
 */
package com.milato.QrcodePresence

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class ScanQrCodeActivity : ComponentActivity() {
    /**
     * Both launchers are registered as field initializers, so they exist before onCreate, which
     * registerForActivityResult requires.
     */
    private val scanLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) {
            // Null contents means no code was read, so the caller gets RESULT_CANCELED with no
            // data.
            if (it.contents == null) {
                setResult(RESULT_CANCELED)
            } else {
                val location = getLastLocation()
                val data = Intent()
                data.putExtra("qr_code_key", it.contents)
                // With no permission or no cached fix, the location is null, so a missing position
                // is sent as 0.0, 0.0.
                data.putExtra("lat_key", location?.latitude ?: 0.0)
                data.putExtra("lon_key", location?.longitude ?: 0.0)
                setResult(RESULT_OK, data)
            }
            // Called in both branches, so the caller always gets its result as soon as the scanner
            // returns.
            finish()
        }

    // The scan starts once the location permission is answered, granted or not
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            scanLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun getLastLocation(): Location? {
        // The permission callback ignores the grant result, so it is checked again here, and a
        // refusal yields null.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // The GPS fix is preferred, and the network provider is asked only when GPS has none; both
        // can be null.
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    }
}
