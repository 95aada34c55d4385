/*
 * Shows an air-quality web page in a questionnaire fragment and asks for coarse and fine location
 * permission when the activity is created. Once permission is granted and device location is off,
 * a dialog offers the system location settings. Choosing settings sets a flag that onResume
 * checks, so the page reloads once location is on. initFragment stores the fragment that onResume
 * later refreshes.
 */
package com.ralbelor.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
import android.widget.Toast
import com.ralbelor.R
import com.ralbelor.fragment.BaseWebFragment
import com.ralbelor.fragment.ExternalQuestionnaireFragment
import com.ralbelor.helper.LocationHelper
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission

class AirQualityActivity : ExternalQuestionnaireActivity() {
    /**
     * Stays null until initFragment runs; the safe call in onResume then skips the refresh.
     */
    private var fragment: BaseWebFragment? = null

    /**
     * Only the dialog's settings button sets this, and only onResume clears it.
     */
    private var waitingLocationEnable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                checkLocationEnable()
            }

            // Denial shows a toast and nothing else; the location check and dialog are skipped.
            override fun onPermissionDenied(deniedPermissions: List<String>) {
                Toast.makeText(this@AirQualityActivity, "Permission was denied", Toast.LENGTH_LONG)
                    .show()
            }
        }

        TedPermission.Builder()
            .setPermissionListener(permissionListener)
            .setPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ).check()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes only when the user went to settings from the dialog and location is now on.
        // The flag is cleared then, so later resumes keep the page as it is.
        if (waitingLocationEnable && LocationHelper.isLocationEnable(this))
            try {
                waitingLocationEnable = false
                fragment?.refresh()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
    }

    override fun initFragment() {
        // Defaults to false when the launching intent lacks this extra.
        val preserveUserAgent = intent.getBooleanExtra("KEEP_USER_AGENT", false)
        fragment = ExternalQuestionnaireFragment.newInstance(AIR_QUALITY_URL, preserveUserAgent)
        // The non-null assertion holds because fragment was assigned on the line above.
        supportFragmentManager.beginTransaction().add(R.id.container, fragment!!).commit()
    }

    private fun checkLocationEnable() {
        // When location is already on, no dialog is shown and nothing else happens.
        if (!LocationHelper.isLocationEnable(this)) {
            val dialog = AlertDialog.Builder(this)
                .setMessage(
                    getString(R.string.location_not_available, getString(R.string.app_name))
                )
                .setPositiveButton(
                    R.string.settings
                ) { _, _ ->
                    // Remember to refresh the page once the user comes back from the settings screen
                    waitingLocationEnable = true
                    // A failed settings launch is swallowed, and the flag stays true, so a later
                    // resume with location on still refreshes.
                    try {
                        val settingsIntent = Intent(ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivity(settingsIntent)
                    } catch (ex: Exception) {
                    }
                }
                .setNegativeButton(R.string.cancel, null)
            dialog.show()
        }
    }

    companion object {
        private const val AIR_QUALITY_URL = "https://www.airnow.gov/"
    }
}
