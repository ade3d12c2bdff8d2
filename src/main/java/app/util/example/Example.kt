// Example caller: signs a message with Poly1305, saves it through a temp file, and reuses a pooled buffer.
// Run: mvn -q compile exec:java -Dexec.args="<32-byte key in hex> <message> <folder>"
package app.util.example

import app.util.CommonUtils
import java.io.File

/**
 * Needs exactly three arguments; the key length is not checked here, so any even run of hex digits
 * reaches computePoly1305Tag.
 */
fun main(args: Array<String>) {
    require(args.size == 3) { "usage: <32-byte key in hex> <message> <folder>" }
    val (keyHex, message, folder) = args
    // Each byte comes from two hex digits, so "0aff" gives 10 and -1; an odd last digit is dropped
    // and a non-hex digit throws NumberFormatException.
    val key = ByteArray(keyHex.length / 2) { keyHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    val tag = CommonUtils.computePoly1305Tag(key, message.toByteArray())
    // %02x prints a negative byte as its unsigned value, so -1 shows as ff.
    println("poly1305 tag: " + tag.joinToString("") { "%02x".format(it) })

    // As CommonUtilsTest shows, this is the folder, a separator, then message.txt.temp.
    val temp = CommonUtils.getTempPath(folder, "message.txt")
    File(temp).writeText(message)
    val saved = File(folder, "message.txt")
    CommonUtils.renameFile(temp, saved.path)
    println("saved: ${saved.path} (${saved.length()} bytes), temp left: ${File(temp).exists()}")

    val buffer = CommonUtils.takeBuffer()
    CommonUtils.recycleBuffer(buffer)
    // Expected to print true, since the pool hands back the most recently recycled buffer first.
    println("pooled buffer reused: ${CommonUtils.takeBuffer() === buffer}")
}
