package com.lorrolor.maps

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle

/** L'applicazione: registra gli errori, apre i canali delle notifiche, arma il risveglio
 *  e tiene d'occhio quale activity è davanti. */
class MapsApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Crash.install(this)
        getSystemService(NotificationManager::class.java)?.createNotificationChannels(listOf(
            NotificationChannel("message", getString(R.string.family_title), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel("servizio", getString(R.string.service_sharing), NotificationManager.IMPORTANCE_LOW),
        ))
        Risveglio.programma(this)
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
