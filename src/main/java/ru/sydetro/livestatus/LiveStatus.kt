/*
 * Keeps a schedule of time segments as a JSON string in shared preferences and shows the segment
 * covering the current moment as an ongoing notification with a countdown and a progress bar. save
 * only stores the raw text. refresh parses it through load on every call, then posts or cancels
 * the notification and arms one broadcast alarm to LiveStatusReceiver. That alarm is set either
 * for the next minute tick or for the nearest segment boundary. clear removes the text and cancels
 * both the alarm and the notification. All methods share one preferences key, one notification id
 * and one broadcast PendingIntent, so each post replaces the previous notification and each alarm
 * replaces the previous alarm.
 */
package ru.sydetro.livestatus

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray

/**
 * Уведомление о текущей паре или перерыве с обратным отсчётом и прогрессом.
 *
 * Источник данных — JSON-массив сегментов (см. [save]). [refresh] показывает действующий
 * сегмент (или снимает уведомление) и ставит следующий будильник.
 *
 * Формат элемента:
 *   { from, until, title, text, countdownTo, progressFrom, label, lead, subject, teacher, room }
 *   text, countdownTo, progressFrom, label, lead, subject, teacher, room необязательны.
 *   label — короткий заголовок строки, lead — слово перед обратным отсчётом.
 */
internal object LiveStatus {
    private const val PREFS = "para-live-status"
    private const val KEY = "segments"
    /**
     * One minute in milliseconds, used both for the countdown rounding and for the tick alignment
     * in refresh.
     */
    private const val MINUTE = 60_000L
    private const val CHANNEL = "para-live"
    /**
     * The same id is used by post and by both cancel calls, so there is only ever one such
     * notification.
     */
    private const val NOTIFICATION_ID = 4207
    /**
     * The hex literal is larger than Int.MAX_VALUE, so it is converted to a signed Int for
     * setColor.
     */
    private const val BRAND = 0xFF0036FF.toInt()

    /** Сохранить новое расписание. */
    fun save(context: Context, json: String) {
        // The JSON is not checked here; malformed input only shows up later, when load returns an
        // empty list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, json).apply()
    }

    /** Удалить расписание, снять уведомление и будильник. */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY).apply()
        // Passing null to schedule only cancels the pending alarm and does not set a new one.
        schedule(context, null)
        notifications(context).cancel(NOTIFICATION_ID)
    }

    /**
     * Показать действующий сегмент (или снять уведомление, если его нет) и поставить следующий
     * будильник: пока сегмент идёт — на следующую минуту без пробуждения устройства, если это
     * раньше ближайшей границы; иначе — на ближайшее начало будущего сегмента или конец текущего,
     * с пробуждением. Если границ нет, будильник не ставится.
     */
    fun refresh(context: Context) {
        val now = System.currentTimeMillis()
        val segments = load(context)
        // The end time until is exclusive. If segments overlap, the first one in stored order
        // wins.
        val active = segments.firstOrNull { now >= it.from && now < it.until }
        if (active != null) {
            post(context, active, now)
        } else {
            notifications(context).cancel(NOTIFICATION_ID)
        }

        // Only starts strictly after now count, so a segment starting exactly now is treated as
        // active, not as upcoming.
        val nextWindowFrom = segments.filter { it.from > now }.minOfOrNull { it.from }
        val nextBoundary = listOfNotNull(nextWindowFrom, active?.until).minOrNull()
        // The time is floored to the minute, then one minute and 300 ms are added. Example: now
        // 10:15:20.000 gives 10:16:00.300, which lands just past the minute boundary used by the
        // ceiling in post.
        val nextMinuteTick: Long? = active?.let { now - now % MINUTE + MINUTE + 300 }

        // The tick is used only if it comes strictly before the boundary. Example: with until at
        // 10:16:00 and a tick at 10:16:00.300, the alarm goes to 10:16:00 instead, with wake-up.
        if (nextMinuteTick != null && (nextBoundary == null || nextMinuteTick < nextBoundary)) {
            // Тик внутри идущего сегмента — без пробуждения устройства.
            schedule(context, nextMinuteTick, wakeUp = false)
        } else {
            // When no active segment exists and none starts later, nextBoundary is null, so this
            // call only cancels the old alarm.
            schedule(context, nextBoundary, wakeUp = true)
        }
    }

    // --- Данные ---

    private data class Segment(
        val from: Long,
        val until: Long,
        val title: String,
        val text: String,
        val countdownTo: Long,
        val progressFrom: Long,
        val label: String,
        val lead: String,
        val subject: String,
        val teacher: String,
        val room: String,
    )

    private fun load(context: Context): List<Segment> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        /**
         * Any error cancels the whole list, not just the bad entry. This covers a non-array string
         * or a missing from, until or title. With an empty list, refresh then cancels the
         * notification and sets no alarm.
         */
        return try {
            val array = JSONArray(raw)
            buildList(array.length()) {
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    add(
                        Segment(
                            from = o.getLong("from"),
                            until = o.getLong("until"),
                            title = o.getString("title"),
                            text = o.optString("text"),
                            countdownTo = o.optLong("countdownTo", o.getLong("until")),
                            progressFrom = o.optLong("progressFrom", 0L),
                            // Без label берётся title, без lead — «ещё».
                            label = o.optString("label", o.getString("title")),
                            lead = o.optString("lead", "ещё"),
                            subject = o.optString("subject", o.optString("text")),
                            teacher = o.optString("teacher"),
                            room = o.optString("room"),
                        )
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // --- Публикация ---

    private fun notifications(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @SuppressLint("NewApi")
    private fun post(context: Context, segment: Segment, now: Long) {
        // Android 13+: без разрешения уведомление не публикуется.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        // Канал создаётся на Android 8+; ниже — приоритет у самого уведомления.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every post; re-creating an existing channel keeps its id and
            // importance.
            val channel = NotificationChannel(
                CHANNEL,
                "Пара сейчас",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Идёт пара или перерыв и сколько осталось — во время занятий"
                setShowBadge(false)
            }
            notifications(context).createNotificationChannel(channel)
            Notification.Builder(context, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context).setPriority(Notification.PRIORITY_LOW)
        }

        // The ceiling rounds partial minutes up. Example: 61 000 ms left gives 2 minutes. Zero or
        // negative time is shown as 0 by duration.
        val minutes = kotlin.math.ceil((segment.countdownTo - now) / MINUTE.toDouble()).toLong()
        val duration = duration(minutes)
        // Например «ещё 1 ч 23 мин».
        val bodyText = "${segment.lead} $duration"

        // Прогресс в тысячных от progressFrom до until; -1 — полосу не показывать.
        val ratio = if (segment.progressFrom > 0 && segment.until > segment.progressFrom) {
            (((now - segment.progressFrom) * 1000) /
                (segment.until - segment.progressFrom)).toInt().coerceIn(0, 1000)
        } else -1

        // The ratio above works as follows: with progressFrom 10:00, until 11:30 and now 10:45, it
        // is 45·1000/90 = 500. Before progressFrom it clamps to 0. The content text joins subject
        // and room text with " · " and drops empty parts.
        builder
            .setSmallIcon(icon(context))
            .setColor(BRAND)
            .setContentTitle("${segment.label}, $bodyText")
            .setContentText(listOf(segment.subject, roomText(segment.room)).filter { it.isNotEmpty() }
                .joinToString(" · "))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(openApp(context))

        // Both custom views get the same bodyText and ratio: small is the collapsed layout and
        // card is the expanded one.
        builder.setStyle(Notification.DecoratedCustomViewStyle())
            .setCustomContentView(small(context, segment, bodyText, ratio))
            .setCustomBigContentView(card(context, segment, bodyText, ratio))

        // setOnlyAlertOnce keeps the per-minute re-posts under the same id from alerting again.
        notifications(context).notify(NOTIFICATION_ID, builder.build())
    }

    /** Компактный вид: заголовок, отсчёт, аудитория и полоса прогресса. */
    private fun small(context: Context, segment: Segment, bodyText: String, ratio: Int): RemoteViews =
        RemoteViews(context.packageName, R.layout.para_live_small).apply {
            setTextViewText(R.id.para_live_small_label, segment.label)
            setTextViewText(R.id.para_live_small_big, bodyText)
            // roomText adds the auditorium prefix; the view is hidden entirely when room is empty.
            setTextViewText(R.id.para_live_small_room, roomText(segment.room))
            setViewVisibility(
                R.id.para_live_small_room,
                if (segment.room.isEmpty()) View.GONE else View.VISIBLE,
            )
            bar(this, R.id.para_live_small_bar, ratio)
        }

    /**
     * Expanded view with label, countdown, subject, optional teacher, room box and progress bar.
     */
    private fun card(context: Context, segment: Segment, bodyText: String, ratio: Int): RemoteViews =
        RemoteViews(context.packageName, R.layout.para_live_big).apply {
            setTextViewText(R.id.para_live_label, segment.label)
            setTextViewText(R.id.para_live_big, bodyText)
            setTextViewText(R.id.para_live_subject, segment.subject)
            setTextViewText(R.id.para_live_teacher, segment.teacher)
            setViewVisibility(
                R.id.para_live_teacher,
                if (segment.teacher.isEmpty()) View.GONE else View.VISIBLE,
            )
            setTextViewText(R.id.para_live_room, segment.room)
            setViewVisibility(
                R.id.para_live_room_box,
                if (segment.room.isEmpty()) View.GONE else View.VISIBLE,
            )
            // The caption stays visible for every non-empty room except "онлайн", matching
            // roomText, which also leaves that value unprefixed.
            setViewVisibility(
                R.id.para_live_room_caption,
                if (segment.room == "онлайн") View.GONE else View.VISIBLE,
            )
            bar(this, R.id.para_live_bar, ratio)
        }

    /**
     * The bar maximum of 1000 matches the thousandths scale of ratio; any negative ratio hides the
     * bar.
     */
    private fun bar(views: RemoteViews, id: Int, ratio: Int) {
        if (ratio < 0) {
            views.setViewVisibility(id, View.GONE)
        } else {
            views.setViewVisibility(id, View.VISIBLE)
            views.setProgressBar(id, 1000, ratio, false)
        }
    }

    private fun roomText(room: String): String {
        if (room.isEmpty()) return room
        // «онлайн» показывается без префикса аудитории.
        return if (room == "онлайн") room else "ауд. $room"
    }

    // Минуты в виде «45 мин», «2 ч» или «1 ч 05 мин»; отрицательное значение считается нулём.
    private fun duration(totalMinutes: Long): String {
        val total = totalMinutes.coerceAtLeast(0L)
        if (total < 60) return "$total мин"
        // Example: 125 minutes gives 2 hours and 5 minutes, shown as "2 ч 05 мин".
        val hours = total / 60
        val minutes = total % 60
        return if (minutes == 0L) "$hours ч" else "$hours ч ${minutes.toString().padStart(2, '0')} мин"
    }

    @SuppressLint("DiscouragedApi")
    private fun icon(context: Context): Int {
        // getIdentifier returns 0 when no such drawable exists; the code then falls back to the
        // application icon.
        val named = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
        return if (named != 0) named else context.applicationInfo.icon
    }

    private fun openApp(context: Context): PendingIntent? {
        // Without a launch intent, this returns null and the notification has no tap action.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return null
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // --- Планирование ---

    /**
     * Отменяет прежний будильник и, если [at] задан, ставит новый. С [wakeUp] будильник будит
     * устройство и срабатывает в простое, без него — нет. Точный будильник ставится, когда
     * система это разрешает.
     */
    private fun schedule(context: Context, at: Long?, wakeUp: Boolean = true) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The same request code and the same explicit intent give the same PendingIntent identity,
        // so the cancel below removes the alarm set by any earlier call.
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, LiveStatusReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        alarms.cancel(pending)
        if (at == null) return
        // Before Android 12, exact alarms need no check; from Android 12 on,
        // canScheduleExactAlarms decides.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()
        // Minute ticks use RTC, which does not wake the device. They are delivered once the device
        // is awake, exactly if allowed and otherwise inexactly.
        if (!wakeUp && canExact) {
            alarms.setExact(AlarmManager.RTC, at, pending)
            return
        }
        if (!wakeUp) {
            alarms.set(AlarmManager.RTC, at, pending)
            return
        }
        // Boundary alarms use RTC_WAKEUP with the allow-while-idle variants, so they can fire
        // during idle mode; the exact variant is used only when permitted.
        if (canExact) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }
}
