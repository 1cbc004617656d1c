package live.today.app.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * Набор текстовых стилей темы.
 */
data class TodayType(
    val pageTitle: TextStyle,   // заголовок экрана
    val panelTitle: TextStyle,  // лейбл панели
    val task: TextStyle,        // текст задачи
    val taskBig: TextStyle,     // крупный текст задачи
    val step: TextStyle,        // шаг
    val running: TextStyle,     // время бегущей задачи
    val clock: TextStyle,       // короткое время
    val clockFull: TextStyle,   // полное время
    val body: TextStyle,        // вторичный текст
    val meta: TextStyle,        // мета-строки
    val tab: TextStyle,         // подпись вкладки
    val button: TextStyle,      // лейбл кнопки
    val code: TextStyle,        // коды
    val taskSmall: TextStyle,   // мелкий текст задачи
    val mono: TextStyle,        // моноширинные цифры
)
