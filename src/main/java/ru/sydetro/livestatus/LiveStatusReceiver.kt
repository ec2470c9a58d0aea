package ru.sydetro.livestatus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Будильник из [LiveStatus.refresh]: обновить уведомление и поставить следующий. */
class LiveStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LiveStatus.refresh(context)
    }
}
