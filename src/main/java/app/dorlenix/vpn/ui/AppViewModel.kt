package app.dorlenix.vpn.ui

// Разбор ответа trace (строки вида ключ=значение, разделитель — '='). Значения ip и loc
// ищем по имени ключа, а не по номеру строки.
fun parseTrace(text: String): Pair<String, String?>? {
    val map = text.lines().mapNotNull { line ->
        val i = line.indexOf('=')
        // Split at the first '=', so values may contain '='. Lines without a key are dropped.
        if (i > 0) line.substring(0, i).trim() to line.substring(i + 1).trim() else null
    }.toMap()
    val ip = map["ip"]?.takeIf { it.isNotEmpty() } ?: return null
    val loc = map["loc"]?.takeIf { it.isNotEmpty() }
    return ip to loc
}
