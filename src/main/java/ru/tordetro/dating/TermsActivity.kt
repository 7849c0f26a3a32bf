/*
 * Sets the terms layout and the toolbar title; nothing is loaded from the network.
 */
package ru.tordetro.dating

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the terms of use (terms_text) with an up arrow back.
 */
class TermsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Пользовательское соглашение"
    }

    /**
     * The up arrow only finishes this screen; true tells the action bar the event was handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
