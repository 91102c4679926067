/*
 * Declares the callback for reporting a RotationDirection change.
 */
package com.zalnomex.game

interface OrientationListener {
    fun onOrientationChanged(rotationDirection: RotationDirection)
}
