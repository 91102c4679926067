/*
 * Screens implement Initialize with preferences and optional options, Render, Resize and Destroy;
 * setScreen is an optional callback taking a screen name and options.
 */
package com.zalnomex.game

import com.badlogic.gdx.Preferences

abstract class ScreenTemplate {
    abstract fun Initialize(settings: Preferences, opts: Map<String, Any>?): Unit
    abstract fun Render(): Unit
    abstract fun Destroy(): Unit
    abstract fun Resize(width: Int, height: Int)
    var setScreen: ((screenName: String, opts: Map<String, Any>?) -> Unit)? = null
}
