/*
 * Sends log and error messages to libGDX's application logger unless enabled is false, prefixing
 * every tag with "=-=".
 */
package com.zalnomex.game

import com.badlogic.gdx.Gdx

object Debug {
    var enabled = true

    fun log(tag: String, message: String) {
        if (!enabled) return
        Gdx.app.log("=-=$tag", message)
    }

    fun error(tag: String, message: String, exception: Throwable? = null) {
        if (!enabled) return
        exception?.let { Gdx.app.error("=-=$tag", message, it) } ?: Gdx.app.error("=-=$tag", message)
    }
}
