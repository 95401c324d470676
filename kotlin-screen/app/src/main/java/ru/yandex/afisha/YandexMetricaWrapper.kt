package ru.yandex.afisha

import android.app.Activity
import android.content.Context
import com.yandex.metrica.Counter

/**
 * The screen's analytics: events, with their parameters, and the sessions of the activity, over
 * the Metrica counter.
 */
class YandexMetricaWrapper(context: Context) {

    private val counter: Counter = Counter.sharedInstance() ?: run {
        Counter.initialize(context)
        Counter.sharedInstance()
    }

    fun reportEvent(name: String) = counter.reportEvent(name)

    fun reportEvent(name: String, params: Map<String, Any>) = counter.reportEvent(name, params)

    fun pauseSession(activity: Activity) = counter.onPauseActivity(activity)

    fun resumeSession(activity: Activity) = counter.onResumeActivity(activity)
}
