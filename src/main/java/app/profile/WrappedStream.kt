/*
 * Bridges TextWatcher callbacks into a suspending stream: the watcher queues each changed text in
 * a channel that collect drains, and the watcher is removed however collect ends.
 */
package app.profile

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import kotlinx.coroutines.channels.Channel

/** The text of [view]: the current text, then the text after each change. */
class WrappedStream(private val view: EditText) : Stream<String> {

    /** Runs until the collecting coroutine is cancelled, then stops watching the field. */
    override suspend fun collect(collector: StreamCollector<String>) {
        // The channel is unlimited, so trySend never fails and no change is lost while the
        // collector is still busy.
        val changes = Channel<String>(Channel.UNLIMITED)
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                changes.trySend(s.toString())
            }
        }
        // The watcher is added before the first emit, so a change made during that emit is queued,
        // not missed.
        view.addTextChangedListener(watcher)
        try {
            collector.emit(view.text.toString())
            for (text in changes) {
                collector.emit(text)
            }
        } finally {
            view.removeTextChangedListener(watcher)
        }
    }
}
