/*
 * Checks Journal as a JSON-lines file under filesDir. init must load valid lines and skip broken
 * ones, and entries are capped at 400, with the oldest dropped first both in memory and on disk.
 * Texts are cut to 500 characters, and clear removes the file and the entries.
 */
package app.dorlenix.vpn.vpn

import android.content.ContextWrapper
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class JournalTest {
    @Test
    fun loadsItsFileKeepsTheLast400AndClears() {
        val dir = Files.createTempDirectory("journal").toFile()
        val file = File(dir, "journal.jsonl")
        file.writeText("""{"t":1,"kind":"connect","text":"old"}""" + "\nbroken line\n")
        Journal.init(object : ContextWrapper(null) {
            override fun getFilesDir() = dir
        })
        assertEquals(listOf("old"), Journal.entries.value.map { it.text })

        // The loaded entry plus 400 new ones makes 401, so old is dropped and n0 leads.
        repeat(400) { Journal.add("event", "n$it") }
        assertEquals(400, Journal.entries.value.size)
        assertEquals("n0", Journal.entries.value.first().text)
        assertEquals(400, file.readLines().size)
        Journal.add("error", "x".repeat(600))
        assertEquals(500, Journal.entries.value.last().text.length)
        assertEquals("n1", Journal.entries.value.first().text)

        Journal.clear()
        assertFalse(file.exists())
        assertEquals(0, Journal.entries.value.size)
    }
}
