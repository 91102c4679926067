/*
 * Points Gdx.app at a proxy that records each call, then checks that Debug sends log and error
 * calls under the tag prefixed with "=-=", with and without a throwable, and sends nothing once
 * Debug.enabled is false.
 */
package com.zalnomex.game

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Proxy

class DebugTest {
    private val calls = mutableListOf<List<Any?>>()

    /**
     * Debug.enabled is shared state, so it is turned back on for the tests that run after this
     * one.
     */
    @After
    fun enable() {
        Debug.enabled = true
    }

    @Test
    fun logsUnderThePrefixedTagUnlessDisabled() {
        // Returning null is enough for the proxy, because log and error return nothing.
        Gdx.app = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Application::class.java)) { _, method, args ->
            calls += listOf(method.name) + args.orEmpty()
            null
        } as Application
        val cause = IllegalStateException()
        Debug.log("Game", "started")
        Debug.error("Game", "failed")
        Debug.error("Game", "failed again", cause)
        Debug.enabled = false
        Debug.log("Game", "hidden")
        Debug.error("Game", "hidden", cause)
        assertEquals(listOf(listOf("log", "=-=Game", "started"), listOf("error", "=-=Game", "failed"),
            listOf("error", "=-=Game", "failed again", cause)), calls)
    }
}
