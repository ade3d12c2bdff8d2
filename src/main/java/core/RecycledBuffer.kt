package core

// An 8 KiB segment that CommonUtils pools; next and prev link it into a chain.
class RecycledBuffer {
    @JvmField val data = ByteArray(8192)
    @JvmField var pos = 0
    @JvmField var limit = 0
    @JvmField var shared = false
    @JvmField var next: RecycledBuffer? = null
    @JvmField var prev: RecycledBuffer? = null
}
