/*
 * Settings screen with a sound checkbox bound directly to the stored sound preference, plus a back
 * button.
 */
package io.dordavan.com.coloringbook.activities

import android.os.Bundle
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.app.BookApp
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : BannerActivity() {

    override fun getLayoutId() = R.layout.activity_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The box is set before the listener is attached, so the initial state is not written back
        // to preferences.
        cbSound.isChecked = BookApp.prefs.isSoundEnabled
        cbSound.setOnCheckedChangeListener { _, isChecked -> BookApp.prefs.isSoundEnabled = isChecked }
        ib_back.setOnClickListener { onBackPressed() }
    }
}
