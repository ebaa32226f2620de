/*
 * Shows one screen whose update button opens the link from the "url" extra in whatever app handles
 * it.
 */
package com.galvivik.pro.arch.forceUpdate

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galvivik.pro.R
import kotlinx.android.synthetic.main.activity_force_update.*

/** Says that a new version must be installed; Update opens the "url" extra. */
class ForceUpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_update)
        update.setOnClickListener {
            // Uri.parse needs a non-null string, so the intent that starts this screen must carry
            // the extra.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url"))))
        }
    }
}
