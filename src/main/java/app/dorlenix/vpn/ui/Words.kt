package app.dorlenix.vpn.ui

import org.json.JSONObject

/** Russian plural: [one] for 1, 21…; [few] for 2–4, 22–24…; [many] for 5–20, 11–14 and 0. */
fun russianWord(n: Int, one: String, few: String, many: String): String {
    val abs = Math.abs(n)
    val tens = abs % 100
    return when {
        tens in 11..14 -> many
        abs % 10 == 1 -> one
        abs % 10 in 2..4 -> few
        else -> many
    }
}

/** A core log line that is a JSON object comes back indented; any other line as it is. */
fun jsonPretty(line: String): String =
    if (line.trimStart().startsWith("{")) runCatching { JSONObject(line).toString(2) }.getOrDefault(line)
    else line

/** Up to 32 characters, not blank: letters, digits, spaces, hyphens, apostrophes, underscores. */
fun isValidProfileName(name: String): Boolean =
    name.isNotBlank() && name.length <= 32 && name.all { it.isLetterOrDigit() || it in " -'_" }
