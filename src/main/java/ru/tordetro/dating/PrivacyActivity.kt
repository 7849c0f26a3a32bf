/*
 * Sets the policy layout and the toolbar title; nothing is loaded from the network.
 */
package ru.tordetro.dating

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the privacy policy (privacy_text) with an up arrow back.
 */
class PrivacyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Политика конфиденциальности"
    }

    /**
     * The up arrow only finishes this screen, and returning true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
