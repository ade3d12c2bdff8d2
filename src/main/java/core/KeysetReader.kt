package core

import java.io.InputStream

// Gives the stream that a binary keyset is read from
class KeysetReader(@JvmField val input: InputStream)
