package android.support.v4.media

object a_2 {
    // A builder that starts with the given string
    @JvmStatic
    fun r(start: String): StringBuilder = StringBuilder(start)
}
