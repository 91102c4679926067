/*
 * Runs AndroidLauncher under Robolectric and checks what it sets up on the phone: the padded frame
 * that holds the libGDX view, the keep-screen-on flag, the log sink handed to GameMain, the
 * permission request when INTERNET is missing, and rotation steps reaching the game's orientation
 * listener. ShadowAndroidGraphics answers the GL 2.0 check, so the backend can build its view
 * without EGL. Tests that need a running game go through launch, which grants INTERNET before
 * setup. The permission test builds the activity itself without that grant.
 */
package com.zalnomex.game

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import android.widget.FrameLayout
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** Stands in for the phone's GPU: Robolectric has no EGL to ask. */
@Implements(AndroidGraphics::class)
class ShadowAndroidGraphics {
    /**
     * Always answering true makes AndroidGraphics take GL 2.0 as present and go on to create its
     * view.
     */
    @Implementation
    protected fun checkGL20(): Boolean = true
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAndroidGraphics::class])
class AndroidLauncherTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The grant has to come before setup, because setup runs onCreate, where the permission is
     * checked. Without it the content stays empty, as withoutInternetShowsNoGameAndAsksForIt
     * shows.
     */
    private fun launch() = Robolectric.buildActivity(AndroidLauncher::class.java).also {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        it.setup()
    }

    @Test
    fun startsTheGameInAPaddedFrameWithItsLogSink() {
        val launcher = launch().get()
        // The content view's first child is the padded frame, and the frame's first child is the
        // libGDX view checked below.
        val frame = launcher.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        // The expected padding is 20 dp in pixels, truncated; at a density of 1.5 that is 30 px on
        // every side.
        val padding = (20 * launcher.resources.displayMetrics.density).toInt()
        assertEquals(listOf(padding, padding, padding, padding), listOf(frame.paddingLeft, frame.paddingTop, frame.paddingRight, frame.paddingBottom))
        assertSame((Gdx.graphics as AndroidGraphics).view, frame.getChildAt(0))
        // The flag is masked out of the window's flags, so the other flags set on the window don't
        // matter.
        assertTrue(launcher.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertSame(launcher.gameMain, Gdx.app.applicationListener)

        @Suppress("UNCHECKED_CAST")
        val sink = launcher.gameMain.opts["Log"] as (Int, String) -> Unit
        // Clearing first leaves only the sink's three lines under the tag.
        ShadowLog.clear()
        sink(1, "one"); sink(2, "two"); sink(3, "three")
        assertEquals(listOf(Log.ERROR to "one", Log.WARN to "two", Log.DEBUG to "three"),
            ShadowLog.getLogsForTag("minegrid").map { it.type to it.msg })
    }

    @Test
    fun withoutInternetShowsNoGameAndAsksForIt() {
        // Built without launch, so INTERNET is not granted. The lifecycle stops after postCreate
        // and never resumes.
        val launcher = Robolectric.buildActivity(AndroidLauncher::class.java).create().start().postCreate(null).get()
        assertEquals(0, launcher.findViewById<FrameLayout>(android.R.id.content)!!.childCount)
        val request = shadowOf(launcher).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.INTERNET), request.requestedPermissions.toList())
        // 101 is the same code that rotationStepsReachTheGameAndStopOnDestroy feeds back to
        // onRequestPermissionsResult.
        assertEquals(101, request.requestCode)
    }

    @Test
    fun rotationStepsReachTheGameAndStopOnDestroy() {
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // The accelerometer has to be registered with the shadow SensorManager before launch, so
        // the launcher finds a sensor to listen to.
        sensors.addSensor(accelerometer)
        val controller = launch()
        val launcher = controller.get()
        val turns = mutableListOf<RotationDirection>()
        // Replacing the game's listener records each direction the launcher reports.
        launcher.gameMain.orientationListener = object : OrientationListener {
            override fun onOrientationChanged(rotationDirection: RotationDirection) { turns += rotationDirection }
        }
        val g = SensorManager.GRAVITY_EARTH
        // The listener reports only a changed device angle, so each step tilts the device anew.
        val steps = listOf(Surface.ROTATION_90 to floatArrayOf(g, 0f, 0f), Surface.ROTATION_90 to floatArrayOf(0f, g, 0f),
            Surface.ROTATION_0 to floatArrayOf(-g, 0f, 0f), Surface.ROTATION_180 to floatArrayOf(0f, -g, 0f))
        // Each step sets the display rotation first, then sends gravity along one axis. The four
        // steps yield only three recorded directions.
        for ((rotation, gravity) in steps) {
            shadowOf(launcher.windowManager.defaultDisplay).setRotation(rotation)
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build())
        }
        assertEquals(listOf(RotationDirection.CLOCKWISE, RotationDirection.COUNTER_CLOCKWISE, RotationDirection.NONE), turns)

        ShadowLog.clear()
        // A granted answer under code 101 logs exactly one line under the tag.
        launcher.onRequestPermissionsResult(101, arrayOf(Manifest.permission.INTERNET), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(ShadowLog.getLogsForTag("minegrid").single().msg.startsWith("Permission granted"))

        // After destroy, no sensor listener is left registered.
        controller.pause().stop().destroy()
        assertTrue(sensors.listeners.isEmpty())
    }
}
