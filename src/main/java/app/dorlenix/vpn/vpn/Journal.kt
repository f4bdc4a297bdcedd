/*
 * Keeps an event log as a StateFlow and mirrors it to a JSON-lines file. init binds the file and
 * loads history; until then, add only updates memory. Memory and file both hold at most the last
 * 400 entries, and the mutating calls are synchronized.
 */
package app.dorlenix.vpn.vpn

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Понятный дневник событий — что происходило с VPN и с приложением.
 * Хранится в файле приложения, по одной записи JSON на строку.
 */
object Journal {

    private const val FILE = "journal.jsonl"
    private const val MAX = 400

    private var file: File? = null

    private val entriesFlow = MutableStateFlow<List<JournalEntry>>(emptyList())
    val entries: StateFlow<List<JournalEntry>> = entriesFlow.asStateFlow()

    @Synchronized
    fun init(context: Context) {
        // Repeated calls do nothing, so history is loaded once per process.
        if (file != null) return
        val target = File(context.filesDir, FILE)
        file = target
        // A missing or unreadable file yields an empty list, and parse drops malformed lines.
        entriesFlow.value = runCatching {
            if (!target.exists()) emptyList()
            else target.readLines().mapNotNull(::parse).takeLast(MAX)
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun add(kind: String, text: String) {
        // Text is cut to 500 characters.
        val entry = JournalEntry(System.currentTimeMillis(), kind, text.take(500))
        val list = (entriesFlow.value + entry).takeLast(MAX)
        entriesFlow.value = list
        val target = file ?: return
        runCatching {
            // Пока лимит не достигнут, дописываем по одной строке;
            // на лимите файл переписывается целиком.
            if (list.size >= MAX) {
                // Each rewrite drops older lines, so the file stays at 400 entries once the cap is
                // reached.
                target.writeText(list.joinToString("") { encode(it) + "\n" })
            } else {
                target.appendText(encode(entry) + "\n")
            }
        }
    }

    @Synchronized
    fun clear() {
        entriesFlow.value = emptyList()
        // The file reference is kept, so a later add recreates the file by appending.
        file?.delete()
    }

    fun asText(): String = entriesFlow.value.joinToString("\n") {
        // Timestamps use the device's default time zone, and the pattern has no year.
        SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT).format(Date(it.time)) +
            " [" + it.kind + "] " + it.text
    }

    private fun encode(e: JournalEntry): String =
        JSONObject().put("t", e.time).put("kind", e.kind).put("text", e.text).toString()

    private fun parse(line: String): JournalEntry? = runCatching {
        val o = JSONObject(line)
        JournalEntry(o.getLong("t"), o.getString("kind"), o.getString("text"))
    }.getOrNull()
}
