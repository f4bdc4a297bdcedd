/*
 * Checks russianWord's plural choice. 1, 21 and 101 take день; 2, 4 and 22 take дня; 0, 5, 11 to
 * 14, 25, 111 and 112 take дней.
 */
package app.dorlenix.vpn.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class WordsTest {
    @Test
    fun russianPluralForms() {
        val forms = listOf(0, 1, 2, 4, 5, 11, 12, 14, 21, 22, 25, 101, 111, 112).map { russianWord(it, "день", "дня", "дней") }
        assertEquals(
            listOf("дней", "день", "дня", "дня", "дней", "дней", "дней", "дней", "день", "дня", "дней", "день", "дней", "дней"),
            forms,
        )
    }
}
