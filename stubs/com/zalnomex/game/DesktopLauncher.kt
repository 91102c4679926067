// Stand-in for the Android device: runs GameMain in a desktop window through libGDX's LWJGL3
// backend, as AndroidLauncher runs it on the phone.
package com.zalnomex.game

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration

fun main() {
    val config = Lwjgl3ApplicationConfiguration().apply {
        setTitle("minegrid")
        // A phone held upright
        setWindowedMode(540, 960)
    }
    Lwjgl3Application(GameMain(mapOf()), config)
}
