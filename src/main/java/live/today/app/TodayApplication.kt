package live.today.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.work.Configuration
import live.today.app.data.TodayRepository
import live.today.app.timer.Notifications
import live.today.app.update.Updates

/** The process: holds the one [AppContainer] and tells it when the app comes to the front. */
class TodayApplication : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    /** WorkManager starts on its first use, with the defaults. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Channels exist before anything can post on them.
        Notifications.createChannels(this)
        container = AppContainer(this)
        Updates.scheduleChecks(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            /** Activities started and not yet stopped; the app is in front while there is one. */
            private var started = 0
            private var inFront = false

            override fun onActivityStarted(activity: Activity) {
                started++
                if (!inFront) {
                    inFront = true
                    container.setForeground(true)
                }
            }

            override fun onActivityStopped(activity: Activity) {
                started--
                // A rotation stops and starts the activity again; that is no trip to the back.
                if (started == 0 && !activity.isChangingConfigurations) {
                    inFront = false
                    container.setForeground(false)
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}

/** The session's repository, or null while loading or signed out. */
val Session.repository: TodayRepository?
    get() = when (this) {
        is Session.Remote -> repo
        is Session.Demo -> repo
        // Listed explicitly so a new Session subtype fails to compile here.
        Session.SignedOut, Session.Loading -> null
    }
