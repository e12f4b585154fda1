/*
 * Shows the splash layout, then after 1500 ms opens MainActivity and finishes itself, so Back does
 * not return to the splash.
 */
package eu.elnotia.loguploader

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    /**
     * The handler is bound to the main looper, so the delayed launch runs on the UI thread and can
     * be cancelled in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }, 1500) // 1.5 segundos
    }

    override fun onDestroy() {
        // A splash left before the delay opens nothing.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
