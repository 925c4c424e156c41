/*
 * Checks under Robolectric each role TypedWrapper takes when built with different arguments:
 * naming network transports, streaming an EditText's text, calling Block Store, identity and FIDO
 * through local binder services, delaying cascading menu hovers, aborting a scroll, notifying a
 * transition, logging profile install results, tracking scopes, guarding a block stream, caching
 * versioned store state and delegating to a value store. Timing tests advance the main looper's
 * clock by hand.
 */
package app.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.EditText
import androidx.appcompat.view.menu.*
import androidx.core.widget.NestedScrollView
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.transition.G_2
import blockstore.BlockstoreServiceClient
import com.google.android.gms.auth.api.identity.LocalIdentityService
import com.google.android.gms.auth.blockstore.*
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.internal.fido.*
import com.google.android.gms.tasks.TaskCompletionSource
import credentials.CredentialOptions
import identity.*
import java.io.IOException
import java.time.Duration
import java.util.ArrayDeque
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import store.*

@RunWith(RobolectricTestRunner::class)
class TypedWrapperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val api = object : GoogleApi<Any>() {}

    // Needs accept to complete the source before it returns, otherwise outcome!! throws. An
    // exception thrown inside accept propagates unchanged, which is how a refused request reaches
    // assertThrows.
    private fun call(wrapper: TypedWrapper, client: Any) =
        TaskCompletionSource<Any?>().also { wrapper.accept(client, it) }.outcome!!.getOrThrow()

    @Test
    fun transportTypes() {
        // The builder is reused, so the second assert still carries all three transports; only
        // capability 12 is removed.
        val caps = NetworkCapabilities.Builder().addCapability(12).addTransportType(4).addTransportType(1)
        assertEquals(listOf("wifi", "vpn", "satellite"), TypedWrapper.transportTypes(caps.addTransportType(10).build()))
        // Without capability 12 the answer is none, although transports remain.
        assertEquals(listOf("none"), TypedWrapper.transportTypes(caps.removeCapability(12).build()))
        // Capability 12 with no transport gives other.
        assertEquals(listOf("other"), TypedWrapper.transportTypes(NetworkCapabilities.Builder().addCapability(12).build()))
    }

    @Test
    fun textStream() = runBlocking {
        val field = EditText(app).apply { setText("a") }
        val got = ArrayList<Any?>()
        // UNDISPATCHED runs collect in this thread until it first suspends, so the watcher is
        // registered and a is emitted before b is set.
        val job = launch(start = CoroutineStart.UNDISPATCHED) { TypedWrapper(field).collect { got += it } }
        field.setText("b")
        // Lets the collector take b from the channel before cancellation.
        yield()
        job.cancelAndJoin()
        // After cancelAndJoin the watcher is gone, so c never arrives.
        field.setText("c")
        assertEquals(listOf("a", "b"), got)
    }

    @Test
    fun blockstore() {
        val client = BlockstoreServiceClient(app, LocalBlockstoreService())
        val store = { request: StoreBytesData -> call(TypedWrapper(api, request, 16), client) }
        val retrieve = { keys: List<String> -> call(TypedWrapper(api, RetrieveBytesRequest(keys), 0), client) as Map<*, *> }
        val delete = { key: String -> call(TypedWrapper(api, DeleteBytesRequest(listOf(key)), 15), client) }
        // Each store answers with the byte count: 2 for a and 3 for b.
        assertEquals(listOf(2, 3), listOf(store(StoreBytesData("a", byteArrayOf(1, 2))), store(StoreBytesData("b", byteArrayOf(3, 4, 5)))))
        // The unknown key x is simply absent from the found map.
        val found = retrieve(listOf("a", "b", "x"))
        assertEquals(setOf("a", "b"), found.keys)
        assertArrayEquals(byteArrayOf(3, 4, 5), found["b"] as ByteArray)
        // Deleting a gives true because it existed; deleting x gives false.
        assertEquals(listOf(true, false), listOf(delete("a"), delete("x")))
        assertEquals(setOf("b"), retrieve(listOf("a", "b")).keys)
    }

    @Test
    fun identityRequests() {
        val client = IdentityClient(app, LocalIdentityService())
        // The service answers with the request and the package name sent as metadata.
        assertEquals("token for ${app.packageName}", call(TypedWrapper(14, IdentityRequest("token")), client))
        // The service refuses an empty request. The IllegalArgumentException travels back in the
        // reply and is rethrown in the caller.
        assertThrows(IllegalArgumentException::class.java) { call(TypedWrapper(14, IdentityRequest("")), client) }
    }

    @Test
    fun fidoRequests() {
        val client = I0_2(app, LocalFidoService())
        // The challenge bytes 1, 2 encode as AQI in unpadded base64url.
        assertEquals("example.com:AQI", call(TypedWrapper(5, CredentialOptions("example.com", byteArrayOf(1, 2))), client))
        assertThrows(IllegalArgumentException::class.java) { call(TypedWrapper(5, CredentialOptions("", byteArrayOf())), client) }
    }

    @Test
    fun menuHover() {
        val handler = Handler(Looper.getMainLooper())
        val (first, last) = List(2) { q_2() }
        val item = t_2()
        val wrapper = TypedWrapper(1, k(handler, listOf(i_2(first), i_2(last))))
        handler.post {}
        wrapper.c(q_2(), item)
        // A hover on a menu outside the showing entries must leave the next scheduled task time at
        // zero.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        wrapper.c(first, item)
        looper.idleFor(Duration.ofMillis(199))
        assertNull(first.opened)
        looper.idleFor(Duration.ofMillis(1))
        // After exactly 200 ms the hover task opens item on first and closes the following entry's
        // menu, last.
        assertTrue(first.opened === item && last.closed)
        wrapper.c(last, item)
        wrapper.m(last, item)
        // The exit call m cancels the pending open, so a full second later last has still opened
        // nothing.
        looper.idleFor(Duration.ofSeconds(1))
        assertNull(last.opened)
        wrapper.c(last, item)
        looper.idleFor(Duration.ofSeconds(1))
        // last is the final entry, so its hover task has no following menu to close and first
        // stays open.
        assertTrue(last.opened === item && !first.closed)
    }

    @Test
    fun abortScroll() {
        val view = NestedScrollView(app)
        view.e.startScroll(0, 0, 0, 500, 1000)
        TypedWrapper(2, view).abortScroll()
        assertTrue(view.e.isFinished)
        // The abort must leave the scroller finished at the scroll's end, y 500, rather than
        // partway.
        assertEquals(500, view.e.currY)
    }

    @Test
    fun notifyTransition() {
        val transition = G_2()
        TypedWrapper(3, transition).notifyTransition()
        // The stub counts calls to d, so one notify must call it exactly once.
        assertEquals(1, transition.calls)
    }

    @Test
    fun profileInstallResults() {
        val error = IOException("disk")
        app.registerReceiver(object : ProfileInstallReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                TypedWrapper(4, this).apply { reportResultCode(1, null); reportResultCode(7, error); onDiagnostic() }
            }
        }, IntentFilter("install"), Context.RECEIVER_NOT_EXPORTED)
        var code = 0
        val last = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                code = resultCode
            }
        }
        app.sendOrderedBroadcast(Intent("install").setPackage(app.packageName), null, last, null, 0, null, null)
        looper.idle()
        // The final receiver sees 7, the last code reported, so each report is expected to set the
        // ordered broadcast's result code.
        assertEquals(7, code)
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        // Code 1 logs at debug, code 7 at error, and the diagnostic at debug, in call order.
        assertEquals(
            listOf(Log.DEBUG to "RESULT_INSTALL_SUCCESS", Log.ERROR to "RESULT_IO_EXCEPTION", Log.DEBUG to "DIAGNOSTIC_PROFILE_IS_COMPRESSED"),
            logs.map { it.type to it.msg },
        )
        // The reported IOException is attached to the error entry itself.
        assertSame(error, logs[1].throwable)
    }

    @Test
    fun scopeChecks() {
        val wrapper = TypedWrapper(10)
        @Suppress("UNCHECKED_CAST") val stack = wrapper.payload as ArrayDeque<Long>
        // An empty stack reports scope 0 and passes checkCompleted.
        assertEquals(0L, wrapper.currentScope())
        wrapper.checkCompleted()
        stack.push(5L)
        // With 5 on top, checkScope(-1) passes; with -2 on top, -2 passes and -1 throws.
        wrapper.checkScope(-1)
        stack.push(-2L)
        assertEquals(-2L, wrapper.currentScope())
        wrapper.checkScope(-2)
        assertThrows(IOException::class.java) { wrapper.checkScope(-1) }
        val e = assertThrows(IOException::class.java) { wrapper.checkCompleted() }
        // The message gives the stack size, 2, and the top scope, -2.
        assertEquals("data item not completed, stackSize: 2 scope: -2", e.message)
    }

    @Test
    fun blockStream() = runBlocking {
        val got = ArrayList<Any?>()
        TypedWrapper { c -> c.emit("a"); c.emit("b") }.collect { got += it }
        assertEquals(listOf("a", "b"), got)
        // launch gives the emit a child context with its own Job, so the context check fails.
        val fromOther = runCatching { TypedWrapper { c -> coroutineScope { launch { c.emit(1) } } }.collect {} }
        assertEquals("emit from another coroutine", fromOther.exceptionOrNull()?.message)
        var kept: StreamCollector<Any?>? = null
        TypedWrapper { c -> kept = c }.collect {}
        val late = runCatching { kept!!.emit(1) }
        // The kept collector was released when collect returned, so a later emit fails even from
        // the same coroutine.
        assertEquals("emit after the block returned", late.exceptionOrNull()?.message)
    }

    @Test
    fun stateCache() {
        val wrapper = TypedWrapper(13)
        assertSame(EmptyState, wrapper.getState())
        // Asserts identity with expected, which defaults to the state itself when the update is
        // accepted.
        fun update(state: StoreState<*>, expected: StoreState<*> = state) {
            wrapper.updateState(state)
            assertSame(expected, wrapper.getState())
        }
        val data = DataState("a", 2)
        val final = FinalState(4)
        update(FailedState(1))
        update(data)
        // This has the same version, 2, as the held state, so the earlier DataState stays.
        update(DataState("b", 2), data)
        update(DataState("c", 3))
        update(final)
        // Once the state is final, even version 9 data is ignored.
        update(DataState("d", 9), final)
    }

    @Test
    fun valueStore() = runBlocking {
        val store = object : ValueStore<Any?> {
            var value: Any? = 1
            override val data: Stream<Any?> = TypedWrapper { it.emit(value) }
            override suspend fun update(transform: suspend (Any?) -> Any?) = transform(value).also { value = it }
        }
        // update and data are expected to pass straight through to the store: 1 becomes 2, and
        // data then emits 2.
        val wrapper = TypedWrapper(0, store)
        assertEquals(2, wrapper.update { (it as Int) + 1 })
        var seen: Any? = null
        wrapper.data.collect { seen = it }
        assertEquals(2, seen)
    }
}
