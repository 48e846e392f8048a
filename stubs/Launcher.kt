// Stand-in for the phone's launcher: starts the app in its host, Robolectric, from SplashActivity,
// against the stand-in profile server (ProfileServer), and prints which screen it reaches. Run by
// the README's start command.
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.provider.FirebaseInitProvider
import gr.prisavex.BuildConfig
import gr.prisavex.R
import gr.prisavex.SplashActivity
import java.net.URI
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val server = ProfileServer(URI(BuildConfig.BASE_URL).port).start()
        // Android creates the manifest's providers when the app starts
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "gr.prisavex.firebaseinitprovider")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
            .setup().get()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("Reached ${screen.javaClass.simpleName}")
        screen.findViewById<ViewGroup?>(R.id.formContainer)?.let { form ->
            println("Form: " + (0 until form.childCount).mapNotNull { (form.getChildAt(it) as? TextInputLayout)?.hint }.joinToString())
        }
        server.stop()
    }
}
