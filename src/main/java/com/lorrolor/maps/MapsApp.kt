package com.lorrolor.maps

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** L'applicazione: tiene d'occhio quale activity è davanti. */
class MapsApp : Application() {

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { inCima = activity }
            override fun onActivityPaused(activity: Activity) { if (inCima === activity) inCima = null }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        /** L'activity davanti, null se nessuna. */
        @Volatile
        var inCima: Activity? = null
            private set
    }
}
