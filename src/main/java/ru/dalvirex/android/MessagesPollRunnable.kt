/*
 * Polls one chat. Each run asks the activity to sync messages, then reposts itself on the
 * activity's handler, so the loop runs until that handler drops this runnable.
 */
package ru.dalvirex.android

import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class MessagesPollRunnable(
    private val activity: MainActivity,
    private val chat: Chat,
    private val history: LinearLayout,
    private val firstLoad: Ref.BooleanRef,
    private val scroll: ScrollView
) : Runnable {
    override fun run() {
        activity.syncMessages(chat, history, firstLoad, scroll)
        // Reschedule itself to poll again in 3 seconds
        activity.messagePollHandler.postDelayed(this, 3000L)
    }
}
