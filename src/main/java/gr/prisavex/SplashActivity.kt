/*
 * Shows the splash layout for two seconds, then opens the next screen and finishes itself so Back
 * does not return here.
 */
package gr.prisavex

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {
    companion object {
        private const val SPLASH_DURATION = 2000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Because this runs in lifecycleScope, leaving before the delay ends cancels the
        // navigation.
        lifecycleScope.launch {
            delay(SPLASH_DURATION)
            // Whether KEY_NAME is stored in Hawk picks the target: MainActivity if present, else
            // OnboardActivity.
            startActivity(Intent(this@SplashActivity, if (Hawk.contains(KEY_NAME)) MainActivity::class.java else OnboardActivity::class.java))
            finish()
        }
    }
}
