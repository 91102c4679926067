/*
 * Starts the libGDX game inside an Android activity. onCreate checks the INTERNET permission,
 * builds a log callback map for GameMain, wraps the game view in a padded FrameLayout and starts
 * an orientation listener. That listener turns display rotation changes into a clockwise,
 * counter-clockwise or none direction and forwards it to gameMain. If the permission check fails,
 * onCreate returns before any view or listener exists.
 */
package com.zalnomex.game

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration

class AndroidLauncher : AndroidApplication() {
    private val APPNAME = "minegrid"
    private val PERMISSIONS_REQUEST_CODE = 101

    lateinit var gameMain: GameMain

    /**
     * Walks the permissions in order. For one not yet granted, it requests the whole array,
     * re-checks that permission at once, and returns false at the first one still not granted,
     * leaving the rest unchecked; true only when every entry passes.
     */
    private fun getPermission(permissions: Array<String>): Boolean {
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(
                    this,
                    it
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(APPNAME, "You have permission : $it")
            } else {
                // We don't have the permission fetch it
                ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE)
                if (ContextCompat.checkSelfPermission(
                        this,
                        it
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d(APPNAME, "You have permission : $it")
                } else {
                    Log.e(APPNAME, "You DO NOT have permission : $it")
                    return false
                }
            }
        }

        return true
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED.
     */
    fun isExternalStorageWritable(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * Last display rotation seen; starts at 0, which equals Surface.ROTATION_0.
     */
    private var lastRotation = 0
    private var orientationEventListener: OrientationEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        if (!getPermission(arrayOf(Manifest.permission.INTERNET))) return


        val config = AndroidApplicationConfiguration()

        // getExternalFilesDir can return null when shared storage is unavailable, so directory
        // creation is skipped then.
        val externalRoot = getExternalFilesDir(null)

        // make sure we get those directories
        if (externalRoot != null) externalRoot.mkdirs()


        val debugLogMethods = mutableMapOf<String, (level:Int, message:String) -> Unit>()

        // Lower levels are more severe: 0 or 1 logs as error, 2 as warning, 3 and above as debug.
        debugLogMethods["Log"] = { level: Int, message: String ->
            if (1 >= level) {
                Log.e(APPNAME, message)
            } else if (2 >= level) {
                Log.w(APPNAME, message)
            } else {
                Log.d(APPNAME, message)
            }

        }

        // gameMain is assigned here, before the orientation listener is created, so the lateinit
        // property is set by the time its callbacks read it.
        gameMain = GameMain(debugLogMethods)
        val gameView = initializeForView(gameMain, config)

        // Add border by creating a FrameLayout and adding the game view with padding
        val borderWidth = (20 * resources.displayMetrics.density).toInt()
        val layout = FrameLayout(this).apply {
            setPadding(borderWidth, borderWidth, borderWidth, borderWidth)

            addView(gameView)
        }
        setContentView(layout)

        orientationEventListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return

                // Compares the display's quarter-turn rotation rather than the raw sensor angle,
                // so only actual screen rotation changes go further.
                val currentRotation = windowManager.defaultDisplay.rotation
                if (currentRotation != lastRotation) {
                    // Only single quarter-turn steps get a direction, e.g. ROTATION_90 to
                    // ROTATION_180 is CLOCKWISE and ROTATION_90 to ROTATION_0 is
                    // COUNTER_CLOCKWISE; a half turn such as ROTATION_0 to ROTATION_180 gives
                    // NONE, which is still forwarded.
                    val direction = when {
                        (lastRotation == Surface.ROTATION_0 && currentRotation == Surface.ROTATION_90) ||
                                (lastRotation == Surface.ROTATION_90 && currentRotation == Surface.ROTATION_180) ||
                                (lastRotation == Surface.ROTATION_180 && currentRotation == Surface.ROTATION_270) ||
                                (lastRotation == Surface.ROTATION_270 && currentRotation == Surface.ROTATION_0) -> {
                            RotationDirection.CLOCKWISE
                        }

                        (lastRotation == Surface.ROTATION_0 && currentRotation == Surface.ROTATION_270) ||
                                (lastRotation == Surface.ROTATION_270 && currentRotation == Surface.ROTATION_180) ||
                                (lastRotation == Surface.ROTATION_180 && currentRotation == Surface.ROTATION_90) ||
                                (lastRotation == Surface.ROTATION_90 && currentRotation == Surface.ROTATION_0) -> {
                            RotationDirection.COUNTER_CLOCKWISE
                        }

                        else -> RotationDirection.NONE
                    }
                    
                    // The ?. call skips notification while gameMain has no listener, but
                    // lastRotation is updated either way.
                    gameMain.orientationListener?.onOrientationChanged(direction)
                    lastRotation = currentRotation
                }
            }
        }
        orientationEventListener?.enable()
    }

    override fun onDestroy() {
        super.onDestroy()
        orientationEventListener?.disable()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Only the first grant result decides which message is logged.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(APPNAME,"Permission granted : $permissions")

            } else {
                Log.d(APPNAME,"Permission denied : $permissions")

            }
            return
        }
        // Other request codes go to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
