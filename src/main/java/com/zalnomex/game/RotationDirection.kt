/*
 * The two turn directions, or NONE, passed to OrientationListener.
 */
package com.zalnomex.game

enum class RotationDirection {
    CLOCKWISE,
    COUNTER_CLOCKWISE,
    NONE
}
