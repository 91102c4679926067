/*
 * Declares an empty class that holds no state and has no behavior.
 */
package com.zalnomex.game

class GameMainKt {

}
