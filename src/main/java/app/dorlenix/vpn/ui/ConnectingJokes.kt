package app.dorlenix.vpn.ui

// Texts cycled on the connection screen while connecting, in a fixed order.
object ConnectingJokes {

    /**
     * Must stay non-empty, or lineAt divides by zero and throws. With these 12 lines, step 13
     * gives index 1 and step -1 gives index 11.
     */
    val lines: List<String> = listOf(
        "Стучимся к серверу в дверь",
        "Уговариваем хомячков крутить колесо",
        "Шифруем ваши мысли. Чуть-чуть",
        "Сервер пьёт кофе, ждём",
        "Кот на клавиатуре перезагружает интернет",
        "Проверяем, не спрятался ли сервер в шкафу",
        "Ищем самую быструю дорогу. Она не очень быстрая",
        "Дуем на провода, чтобы не перегрелись",
        "Заряжаем пинг батарейками",
        "Почти готово… ну, почти",
        "Сервер просит ещё минутку и печеньку",
        "Магия начинается. Медленно",
    )

    /** The line to show at the given step; steps wrap around the list, negatives included. */
    fun lineAt(step: Long): String =
        lines[Math.floorMod(step, lines.size.toLong()).toInt()]
}
