/*
 * Initializes the Hawk storage library once, when the application starts.
 */
package gr.prisavex

import android.app.Application

import com.orhanobut.hawk.Hawk

class MyApplication : Application(){

    override fun onCreate() {
        super.onCreate()
        Hawk.init(this).build()
    }
}
