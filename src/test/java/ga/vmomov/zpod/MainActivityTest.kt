package ga.vmomov.zpod

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity by lazy { launch() }

    @Test
    @Config(qualifiers = "television")
    fun deviceProfileOfATv() {
        assertEquals(mapOf("isTv" to true, "isCar" to false), activity.send(DEVICE, "getDeviceProfile").value)
    }

    @Test
    fun deviceProfileOfACar() {
        shadowOf(activity.packageManager).setSystemFeature("android.hardware.type.automotive", true)
        assertEquals(mapOf("isTv" to false, "isCar" to true), activity.send(DEVICE, "getDeviceProfile").value)
    }

    @Test
    fun equalizerAttachesSetsClampedLevelsAndReleases() {
        assertEquals(false, activity.send(EQUALIZER, "attachAudioSession", mapOf("sessionId" to 0)).value)
        assertEquals(false, activity.send(EQUALIZER, "setEnabled", mapOf("enabled" to true)).value)
        assertEquals(true, activity.send(EQUALIZER, "attachAudioSession", mapOf("sessionId" to 7)).value)
        val first = activity.equalizer!!
        assertTrue(first.enabled)
        assertEquals(true, activity.send(EQUALIZER, "attachAudioSession", mapOf("sessionId" to 7)).value)
        assertSame(first, activity.equalizer)
        // The device's range is [0, 0] here, so 2000 is set as 0.
        for (band in 0 until 5) assertEquals(true, activity.send(EQUALIZER, "setBandLevel", mapOf("index" to band, "level" to 2000)).value)
        val state = activity.send(EQUALIZER, "getState").value as Map<*, *>
        assertEquals(listOf(true, true, 7), listOf(state["attached"], state["enabled"], state["sessionId"]))
        assertEquals(List(5) { 0 }, (state["bands"] as List<*>).map { (it as Map<*, *>)["level"] })
        assertEquals(true, activity.send(EQUALIZER, "attachAudioSession", mapOf("sessionId" to 8)).value)
        assertNotSame(first, activity.equalizer)
        assertEquals(true, activity.send(EQUALIZER, "release").value)
        assertNull(activity.equalizer)
        assertEquals(false, (activity.send(EQUALIZER, "getState").value as Map<*, *>)["attached"])
    }

    @Test
    fun overlayRegistrationAndOpen() {
        assertEquals(false, activity.send(OVERLAY, "registerOverlayHandler").value)
        val overlay = FlutterEngine().also { FlutterEngineCache.getInstance().put(activity.engineId, it) }
        assertEquals(true, activity.send(OVERLAY, "registerOverlayHandler").value)
        assertEquals(true, activity.send(activity.overlayChannelName, "open", messenger = overlay.dartExecutor.binaryMessenger).value)
        assertTrue(activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE).getLong(activity.lastOpenedKey, 0) > 0)
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        for (channel in listOf(OVERLAY, MEDIA, DEVICE, EQUALIZER)) assertTrue(activity.send(channel, "unknown").notImplemented)
    }
}
