/*
 * Consent screen shown before the app loads: agree stores the consent flag and starts
 * MainActivity, decline closes the screen. isAccepted reads the stored flag.
 */
package cn.welvitec.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

class PrivacyGateActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_gate)
        requireViewById<View>(R.id.privacy_agree).setOnClickListener {
            prefs(this).edit().putBoolean(KEY_ACCEPTED, true).apply()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        requireViewById<View>(R.id.privacy_decline).setOnClickListener { finish() }
    }

    companion object {
        private const val KEY_ACCEPTED = "accepted"

        private fun prefs(context: Context) = context.getSharedPreferences("privacy_gate", Context.MODE_PRIVATE)

        fun isAccepted(context: Context): Boolean = prefs(context).getBoolean(KEY_ACCEPTED, false)
    }
}
