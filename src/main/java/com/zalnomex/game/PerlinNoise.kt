/*
 * Generates two-dimensional gradient noise from a permutation table shuffled once on first use, so
 * values differ between runs; noise hashes the four lattice corners through p, takes gradient dot
 * products and blends them with faded weights.
 */
package com.zalnomex.game

import com.badlogic.gdx.math.MathUtils

/**
 * Custom Perlin Noise implementation for getting noise data
 */
internal object PerlinNoise {
    private val permutation = IntArray(256)
    /**
     * The permutation is stored twice so lookups like p[a+1], with a up to 255+255, reach at most
     * index 511.
     */
    private val p = IntArray(512)

    init {
        // Initialize permutation array
        for (i in 0 until 256) {
            permutation[i] = i
        }
        // Use LibGDX's MathUtils for shuffling
        for (i in 0 until 256) {
            // Pick a random swap partner index between [i, 255]
            val j = MathUtils.random(i, 255)
            // Swap elements
            val temp = permutation[i]
            permutation[i] = permutation[j]
            permutation[j] = temp
        }
        // Duplicate the permutation array
        for (i in 0 until 256) {
            p[i] = permutation[i]
            p[i + 256] = permutation[i]
        }
    }

    fun noise(x: Float, y: Float): Float {
        // Masking with 255 makes noise repeat every 256 units; negatives wrap too, e.g.
        // floor(-0.5) = -1 gives 255.
        val X = MathUtils.floor(x) and 255
        val Y = MathUtils.floor(y) and 255

        val x1 = x - MathUtils.floor(x)
        val y1 = y - MathUtils.floor(y)

        val u = fade(x1)
        val v = fade(y1)

        val a = p[X]+Y
        val aa = p[a]
        val ab = p[a+1]
        val b = p[X+1]+Y
        val ba = p[b]
        val bb = p[b+1]

        return lerp(v, lerp(u, grad(p[aa], x1, y1), grad(p[ba], x1-1, y1)),
            lerp(u, grad(p[ab], x1, y1-1), grad(p[bb], x1-1, y1-1))) * 0.707f
    }

    private fun fade(t: Float): Float {
        // Equals 6t^5-15t^4+10t^3: maps 0 to 0 and 1 to 1 with zero slope at both ends.
        return t * t * t * (t * (t * 6 - 15) + 10)
    }

    private fun lerp(t: Float, a: Float, b: Float): Float {
        return a + t * (b - a)
    }

    private fun grad(hash: Int, x: Float, y: Float): Float {
        val h = hash and 15
        val grad_u = if (h < 8) x else y
        val grad_v = if (h < 4) y else if (h == 12 || h == 14) x else 0f
        return (if (h and 1 == 0) grad_u else -grad_u) + (if (h and 2 == 0) grad_v else -grad_v)
    }
}
