package com.syritia.morsera

/**
 * Кодиране на текст в морзов код: латиница, кирилица, цифри и препинателни знаци.
 * Знаците без код се пропускат и се броят в [Encoded.skipped].
 */
object MorseCode {

    const val DEFAULT_UNIT_MS = 120
    const val MIN_UNIT_MS = 40
    const val MAX_UNIT_MS = 1000

    private val CODE: Map<Char, String> = buildMap {
        // Всеки елемент е буква, следвана непосредствено от кода ѝ.
        for (seg in listOf(
            "a.- b-... c-.-. d-.. e. f..-. g--. h.... i.. j.--- k-.- l.-.. " +
                "m-- n-. o--- p.--. q--.- r.-. s... t- u..- v...- w.-- x-..- " +
                "y-.-- z--..",
            "а.- б-... в.-- г--. д-.. е. ж...- з--.. и.. й.--- к-.- л.-.. " +
                "м-- н-. о--- п.--. р.-. с... т- у..- ф..-. х.... ц-.-. " +
                "ч---. ш---- щ--.- ъ.--.- ь-..- ю..-- я.-.-",
            "0----- 1.---- 2..--- 3...-- 4....- 5..... 6-.... 7--... " +
                "8---.. 9----."
        )) for (tok in seg.split(' ')) {
            // Keys are stored lowercased and encode lowercases before lookup, so both cases match.
            if (tok.isNotBlank()) put(tok[0].lowercaseChar(), tok.substring(1))
        }
        // ѝ се кодира като и.
        put('ѝ', getValue('и'))
        // é се кодира като e.
        put('é', getValue('e'))

        put('.', ".-.-.-"); put(',', "--..--"); put('?', "..--..")
        put('\'', ".----."); put('!', "-.-.--"); put('/', "-..-.")
        put('(', "-.--."); put(')', "-.--.-"); put('&', ".-...")
        put(':', "---..."); put(';', "-.-.-."); put('=', "-...-")
        put('+', ".-.-."); put('-', "-....-"); put('_', "..--.-")
        put('"', ".-..-."); put('$', "...-..-"); put('@', ".--.-.")
    }

    /** Кодиран знак и позицията му в изходния текст. */
    data class Symbol(val char: Char, val code: String, val sourceIndex: Int)

    /** Кодираните думи и броят пропуснати знаци без код. */
    data class Encoded(val words: List<List<Symbol>>, val skipped: Int)

    fun encode(text: String): Encoded {
        val words = mutableListOf<List<Symbol>>()
        var skipped = 0
        /**
         * Any run of whitespace separates words, so leading or repeated spaces never produce empty
         * words.
         */
        for (m in Regex("""\S+""").findAll(text)) {
            val word = mutableListOf<Symbol>()
            for ((i, c) in m.value.withIndex()) {
                val code = CODE[c.lowercaseChar()]
                if (code == null) {
                    skipped++
                } else {
                    word.add(Symbol(c, code, m.range.first + i))
                }
            }
            // A word with no encodable characters is dropped, so it adds no extra seven-unit gap.
            if (word.isNotEmpty()) words.add(word)
        }
        return Encoded(words, skipped)
    }

    /** Кодът като текст: интервали между буквите и " / " между думите. */
    fun spell(encoded: Encoded): String =
        encoded.words.joinToString(" / ") { w -> w.joinToString(" ") { it.code } }

    /**
     * Една стъпка: включен или изключен сигнал за [ms] милисекунди.
     * [symbolIndex] е позицията в изходния текст, към която се отнася стъпката.
     */
    data class Step(val on: Boolean, val ms: Long, val symbolIndex: Int)

    /**
     * Времева последователност: точка = 1 единица, тире = 3, пауза между елементи = 1,
     * между букви = 3, между думи = 7.
     */
    fun schedule(encoded: Encoded, unitMs: Int = DEFAULT_UNIT_MS): List<Step> {
        /**
         * Out-of-range values are clamped: 10 becomes 40, and 5000 becomes 1000.
         */
        val u = unitMs.coerceIn(MIN_UNIT_MS, MAX_UNIT_MS).toLong()
        val steps = mutableListOf<Step>()
        var lastIndex = -1
        for ((w, word) in encoded.words.withIndex()) {
            // Gaps carry the index of the previous symbol. lastIndex is always set before it is
            // used here.
            if (w > 0) steps.add(Step(false, 7 * u, lastIndex))
            for ((si, s) in word.withIndex()) {
                if (si > 0) steps.add(Step(false, 3 * u, lastIndex))
                for ((j, dotDash) in s.code.withIndex()) {
                    if (j > 0) steps.add(Step(false, u, s.sourceIndex))
                    // For example, "а" (".-") at 120 ms gives on 120, off 120, on 360, which
                    // totals 600 ms.
                    steps.add(Step(true, if (dotDash == '-') 3 * u else u, s.sourceIndex))
                }
                lastIndex = s.sourceIndex
            }
        }
        return steps
    }

    /**
     * There is no trailing gap, so the total ends with the last signal.
     */
    fun durationMs(steps: List<Step>): Long = steps.sumOf { it.ms }
}
