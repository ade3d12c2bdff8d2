/*
 * Keeps a pooled segment's positions, sharing flag and chain links, but no byte array.
 */
package core

// A segment that CommonUtils pools, counted as 8 KiB; next and prev link it into a chain.
class RecycledBuffer {
    @JvmField var pos = 0
    @JvmField var limit = 0
    @JvmField var shared = false
    @JvmField var next: RecycledBuffer? = null
    @JvmField var prev: RecycledBuffer? = null
}
