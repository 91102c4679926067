/*
 * Holds shared game constants in a companion object, read as C.NAME: block and boundary sizes,
 * background shape ranges and bounds, touch timing, and the fog colour, alpha and zoom values that
 * FogBackground passes to its shader.
 */
package com.zalnomex.game

class C {
    companion object {
        val LOG_TAG:String = "genericgame"
        val APPNAME = "genericgame"

        val LOCAL:Boolean = true
        val DEV:Boolean = true
        val blockSize:Float = 1.0f
        val BOUNDARY_THICKNESS:Float = 0.5f
        val BOUNDARY_HEIGHT:Float = 1.0f
        val TEXT_INTERNAL_PADDING_DP:Float = 15.0f
        val FLOOR_THICKNESS = 1.0f

        val HEADER_RATIO = 0.1f // 10% of screen height

        /**
         * Mutable map shared across the game for runtime settings; the companion init puts
         * soundEnabled = true into it when C is first used.
         */
        var global = mutableMapOf<String, Any>()

        init {
            global["soundEnabled"] = true
        }


        val NUM_BACKGROUND_SHAPES = 30
        val BACKGROUND_SHAPE_SIZE_MIN = 0.5f
        val BACKGROUND_SHAPE_SIZE_MAX = 2.0f
        val BACKGROUND_SHAPE_SPEED_MIN = 0.1f
        val BACKGROUND_SHAPE_SPEED_MAX = 0.5f

        val BACKGROUND_SHAPE_ROT_SPEED_MIN = 10.0f
        val BACKGROUND_SHAPE_ROT_SPEED_MAX = 50.0f

        val BACKGROUND_SHAPE_BOUNDS_X = 30.0f
        val BACKGROUND_SHAPE_BOUNDS_Y = 30.0f
        val BACKGROUND_SHAPE_BOUNDS_Z = 30.0f

        val USE_FOG_BACKGROUND = true

        // Touch Input Constants
        val LONG_PRESS_DURATION_MILLIS = 250L

        // Fog Background Settings
        val FOG_COLOR_MULTIPLIER_R = 4.0f
        val FOG_COLOR_MULTIPLIER_G = 4.0f
        val FOG_COLOR_MULTIPLIER_B = 5.0f
        val FOG_ALPHA = 0.3f
        val FOG_ZOOM_FACTOR = 0.8f

    }
}
