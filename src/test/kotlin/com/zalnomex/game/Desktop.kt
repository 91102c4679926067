package com.zalnomex.game

import com.badlogic.gdx.Files
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Runs GameMain in an LWJGL3 window as DesktopLauncher does, with a script driving it from another thread. */
object Desktop {
    fun run(script: (GameMain) -> Unit) {
        val game = GameMain(mapOf())
        var failure: Throwable? = null
        val config = Lwjgl3ApplicationConfiguration().apply {
            setWindowedMode(540, 960)
            setPreferencesConfig("target/prefs/", Files.FileType.Local)
            setWindowListener(object : Lwjgl3WindowAdapter() {
                override fun created(window: Lwjgl3Window) {
                    thread(isDaemon = true) {
                        try { script(game) } catch (t: Throwable) { failure = t }
                        Gdx.app.postRunnable { Gdx.app.exit() }
                    }
                }
            })
        }
        // Returns once the game has been disposed, throwing what the game threw.
        Lwjgl3Application(game, config)
        failure?.let { throw it }
    }

    /** Runs the block on the render thread between two frames. */
    fun <T> onRender(block: () -> T): T {
        val result = CompletableFuture<T>()
        Gdx.app.postRunnable { runCatching(block).fold(result::complete, result::completeExceptionally) }
        return result.get(10, TimeUnit.SECONDS)
    }

    fun await(seconds: Int = 5, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!onRender(condition)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
