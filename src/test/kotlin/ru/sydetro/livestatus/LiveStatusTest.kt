/*
 * Checks LiveStatus under Robolectric through its public calls: each test builds a JSON array of
 * segments relative to the current time, saves and refreshes it via show, then inspects the single
 * posted notification, its inflated small and big layouts, and the next pending alarm. The cases
 * cover the running segment's text and progress, hidden fields, the per-minute tick versus the
 * wake-up alarm for a future start, delivery of a fired alarm through the receiver, clear,
 * rejected schedules and a denied permission. Permission is granted before every test, and one
 * test takes it back.
 */
package ru.sydetro.livestatus

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.sydetro.student.MainActivity

@RunWith(RobolectricTestRunner::class)
class LiveStatusTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * Times are epoch milliseconds, so every offset below is a multiple of this.
     */
    private val minute = 60_000L

    @Before
    fun grant() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * extra is spliced in verbatim after the title and must begin with a comma; title is inserted
     * unescaped, so it must not contain quotes.
     */
    private fun segment(from: Long, until: Long, title: String, extra: String = "") =
        """{"from":$from,"until":$until,"title":"$title"$extra}"""

    /**
     * Each call replaces the saved schedule and refreshes at once, the same save-then-refresh
     * order the app uses.
     */
    private fun show(vararg segments: String) {
        LiveStatus.save(context, segments.joinToString(",", "[", "]"))
        LiveStatus.refresh(context)
    }

    /**
     * Null both when nothing is posted and when more than one notification exists.
     */
    private fun shown(): Notification? = notifications.allNotifications.singleOrNull()

    /**
     * The !! turns a missing id into a failure at the lookup rather than at a later cast.
     */
    private fun View.view(id: Int): View = findViewById(id)!!

    private fun View.text(id: Int) = (view(id) as TextView).text.toString()

    private fun RemoteViews.applied(): View = apply(context, FrameLayout(context))

    @Test
    fun showsLessonWithCountdownRoomAndProgress() {
        // With 25 minutes gone and 75 left, the countdown reads 1 ч 15 мин and the bar covers 25
        // of the segment's 100 minutes, asserted as 250 within 1.
        val now = System.currentTimeMillis()
        show(
            segment(
                now - 25 * minute, now + 75 * minute, "Пара",
                ""","text":"Матанализ","progressFrom":${now - 25 * minute},"teacher":"Иванов","room":"301"""",
            )
        )

        val n = shown()!!
        assertEquals("Пара, ещё 1 ч 15 мин", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Матанализ · ауд. 301", n.extras.getString(Notification.EXTRA_TEXT))
        val small = n.contentView.applied()
        assertEquals("Пара", small.text(R.id.para_live_small_label))
        assertEquals("ещё 1 ч 15 мин", small.text(R.id.para_live_small_big))
        assertEquals("ауд. 301", small.text(R.id.para_live_small_room))
        val card = n.bigContentView.applied()
        assertEquals(
            listOf("Пара", "ещё 1 ч 15 мин", "Матанализ", "Иванов", "301"),
            listOf(R.id.para_live_label, R.id.para_live_big, R.id.para_live_subject,
                R.id.para_live_teacher, R.id.para_live_room).map { card.text(it) },
        )
        assertEquals(View.VISIBLE, card.view(R.id.para_live_room_caption).visibility)
        val bar = card.view(R.id.para_live_bar) as ProgressBar
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(250.0, bar.progress.toDouble(), 1.0)
        val tap = shadowOf(n.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
    }

    @Test
    fun onlineRoomHidesCaptionAndMissingProgressHidesBar() {
        val now = System.currentTimeMillis()
        // Room онлайн is expected without its caption, and with no teacher and no progressFrom
        // those views are gone too.
        show(segment(now - minute, now + 120 * minute, "Перерыв", ""","text":"Физкультура","room":"онлайн""""))

        val n = shown()!!
        assertEquals("Перерыв, ещё 2 ч", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Физкультура · онлайн", n.extras.getString(Notification.EXTRA_TEXT))
        val card = n.bigContentView.applied()
        assertEquals("онлайн", card.text(R.id.para_live_room))
        assertEquals(View.GONE, card.view(R.id.para_live_room_caption).visibility)
        assertEquals(View.GONE, card.view(R.id.para_live_teacher).visibility)
        assertEquals(View.GONE, card.view(R.id.para_live_bar).visibility)
    }

    @Test
    fun runningSegmentTicksEachMinuteWithoutWakeUp() {
        val now = System.currentTimeMillis()
        show(segment(now - minute, now + 30 * minute, "Пара"))
        val later = System.currentTimeMillis()

        val alarm = alarms.peekNextScheduledAlarm()!!
        // A running segment ticks with plain RTC, so the tick does not wake a sleeping device.
        assertEquals(AlarmManager.RTC, alarm.type)
        // refresh reads the clock between now and later, which may lie in different minutes.
        val ticks = listOf(now, later).map { it - it % minute + minute + 300 }
        assertTrue(alarm.triggerAtTime.toString(), alarm.triggerAtTime in ticks)
    }

    @Test
    fun nextSegmentStartWakesTheDevice() {
        val start = System.currentTimeMillis() + 10 * minute
        show(segment(start, start + 90 * minute, "Пара"))

        // A segment that has not started posts nothing, yet its start time is scheduled exactly,
        // with RTC_WAKEUP.
        assertNull(shown())
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(start, alarm.triggerAtTime)
    }

    @Test
    fun firedAlarmReachesReceiverAndMovesToNextSegment() {
        // Half a second ahead, so the first segment is still running at refresh and the alarm
        // targets the switch to the second.
        val boundary = System.currentTimeMillis() + 500
        show(
            segment(boundary - 45 * minute, boundary, "Пара"),
            segment(boundary, boundary + 10 * minute, "Перерыв"),
        )
        assertEquals("Пара", shown()!!.extras.getString(Notification.EXTRA_TITLE)!!.substringBefore(","))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(boundary, alarm.triggerAtTime)

        // Sleep until 1 ms past the boundary, because fireAlarm does not move the clock and
        // refresh must find the second segment running.
        Thread.sleep(boundary - System.currentTimeMillis() + 1)
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Перерыв, ещё 10 мин", shown()!!.extras.getString(Notification.EXTRA_TITLE))
        // After the switch the next alarm is the ordinary tick again.
        assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm()!!.type)
    }

    @Test
    fun clearRemovesNotificationAndAlarm() {
        val now = System.currentTimeMillis()
        show(segment(now - minute, now + 30 * minute, "Пара"))

        LiveStatus.clear(context)

        assertNull(shown())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun brokenScheduleRemovesNotificationAndAlarm() {
        val now = System.currentTimeMillis()
        val running = segment(now - minute, now + 30 * minute, "Пара")
        // The first case is malformed JSON and the second adds a segment with no title; each round
        // first restores a valid running state, so the assertions show that the broken save
        // removes a notification and alarm that existed.
        for (broken in listOf("[{", """[$running,{"from":$now,"until":${now + minute}}]""")) {
            show(running)
            LiveStatus.save(context, broken)
            LiveStatus.refresh(context)

            // The broken string is the assertion message, so a failure names its case.
            assertNull(broken, shown())
            assertTrue(broken, alarms.scheduledAlarms.isEmpty())
        }
    }

    @Test
    fun withoutPermissionNothingIsPostedButTicksGoOn() {
        // Overrides the grant made in grant() before this test.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        show(segment(now - minute, now + 30 * minute, "Пара"))

        assertNull(shown())
        // The tick is still scheduled even though nothing was posted.
        assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm()!!.type)
    }
}
