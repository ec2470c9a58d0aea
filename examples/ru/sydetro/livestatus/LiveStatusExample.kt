/*
 * Runs LiveStatus end to end under Robolectric and prints what a user would see at each stage. run
 * reads the schedule JSON, grants the notification permission, saves and refreshes, then, if an
 * alarm is pending, waits in real time until it is due, fires it and runs the main looper so the
 * receiver's refresh happens, and finally clears. After each step, report reads the shadow
 * notification and alarm managers, and views walks the inflated remote layouts to print every view
 * that has an id.
 */
package ru.sydetro.livestatus

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the app's part under Robolectric: hands LiveStatus the schedule in the file that the system
 * property `schedule` names, fires its alarm as Android would, clears, and prints each state.
 *
 *   mvn -q test -Dtest=LiveStatusExample -Dschedule=FILE
 */
@RunWith(RobolectricTestRunner::class)
class LiveStatusExample {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Test
    fun run() {
        val path = System.getProperty("schedule")
        // A missing property leaves path null, so path!! throws inside the try and reaches the
        // same catch as an unreadable file, which prints a hint and ends the test without failing.
        val json = try {
            File(path!!).readText()
        } catch (_: Exception) {
            println("no schedule: pass -Dschedule=FILE with a readable JSON file (got ${path ?: "nothing"})")
            return
        }
        // The user allows notifications; the app's JavaScript side hands over the schedule.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Order matters: refresh reads what save stored, so the notification and alarm reflect
        // this schedule only after both calls.
        LiveStatus.save(context, json)
        LiveStatus.refresh(context)
        report("after save and refresh")

        // Only the earliest pending alarm is fired; any alarm its refresh schedules is reported,
        // not fired.
        alarms.peekNextScheduledAlarm()?.let { alarm ->
            println("waiting for the alarm at ${Date(alarm.triggerAtTime)}")
            // fireAlarm delivers at once whatever the clock says, so the sleep lets real time pass
            // the trigger and the refresh sees the later state; coerceAtLeast(0) keeps
            // Thread.sleep from getting a negative argument when that time has already passed.
            Thread.sleep((alarm.triggerAtTime - System.currentTimeMillis()).coerceAtLeast(0))
            alarms.fireAlarm(alarm)
            // Running the main looper's queued tasks lets the fired broadcast reach its receiver
            // before the report.
            shadowOf(Looper.getMainLooper()).idle()
            report("after the alarm")
        }

        LiveStatus.clear(context)
        report("after clear")
    }

    private fun report(stage: String) {
        println("== $stage")
        // singleOrNull yields null both for no notification and for several, so either case prints
        // as no notification.
        val shown = notifications.allNotifications.singleOrNull()
        if (shown == null) {
            println("no notification")
        } else {
            println("title: ${shown.extras.getCharSequence(Notification.EXTRA_TITLE)}")
            println("text: ${shown.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            println("small view:")
            // The remote layouts are inflated into a throwaway FrameLayout parent so that their
            // views can be read back.
            views(shown.contentView.apply(context, FrameLayout(context)))
            println("big view:")
            views(shown.bigContentView.apply(context, FrameLayout(context)))
            println("tap opens: ${shadowOf(shown.contentIntent).savedIntent.component?.className}")
        }
        val alarm = alarms.peekNextScheduledAlarm()
        if (alarm == null) {
            println("no alarm")
        } else {
            val wakes = if (alarm.type == AlarmManager.RTC_WAKEUP) "wakes the device" else "does not wake the device"
            println("alarm: ${alarm.triggerAtTime} (${Date(alarm.triggerAtTime)}), $wakes")
        }
    }

    private fun views(view: View) {
        // A view without an id is left out of the output, but its children are still walked, so
        // ids nested in unnamed containers are printed with their entry names.
        if (view.id != View.NO_ID) {
            val value = when (view) {
                is TextView -> "\"${view.text}\""
                is ProgressBar -> "${view.progress}/${view.max}"
                else -> ""
            }
            val visible = if (view.visibility == View.VISIBLE) "visible" else "hidden"
            println("  ${context.resources.getResourceEntryName(view.id)}: $visible $value")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i))
    }
}
