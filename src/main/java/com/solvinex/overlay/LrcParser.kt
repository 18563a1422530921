package com.solvinex.overlay

object LrcParser {

    /**
     * Returns only timed, non-empty lines sorted by time; untagged lines are skipped.
     */
    fun parseLrc(text: String): List<LyricView.LyricLine> {
        val pattern = Regex("""\[(\d+):(\d+)(?:[.:](\d+))?\](.*)""")
        val list = mutableListOf<LyricView.LyricLine>()
        for (line in text.lines()) {
            val first = pattern.find(line.trim()) ?: continue
            // A line may carry several time tags in a row (a repeated chorus): each one gives the text.
            val tags = generateSequence(first) { pattern.matchEntire(it.groupValues[4].trim()) }.toList()
            val content = tags.last().groupValues[4].trim()
            for (m in tags) {
                val min = m.groupValues[1].toInt()
                val sec = m.groupValues[2].toInt()
                val fracStr = m.groupValues[3]
                // fractional part: digits after the separator, scaled by their count
                val frac = if (fracStr.isNotEmpty()) {
                    fracStr.toDouble() / Math.pow(10.0, fracStr.length.toDouble())
                } else 0.0
                // For example, [01:02.345] gives 62 s plus 345/1000, which is 62345 ms.
                val ms = ((min * 60 + sec + frac) * 1000).toLong()
                // Tags with no text after them are dropped.
                if (content.isNotEmpty()) list.add(LyricView.LyricLine(ms, content))
            }
        }
        return list.sortedBy { it.timeMs }
    }
}
