package tv.melsadex.sdk.bridge

internal object JsStrings {

    /**
     * Escapes the characters that would break a JS string literal.
     * */
    fun escapeJs(string: String) =
        Regex("[\"'\\\\\\n\\r\\u2028\\u2029]").replace(string) {
            // For example, `it's` becomes `it\'s`. U+2028 and U+2029 end a line in JS source, so
            // left raw they would end the literal.
            when (val match = it.value) {
                "\n" -> """\n"""
                "\r" -> """\r"""
                "\\", "'", "\"" -> "\\$match"
                "\u2028" -> """\u2028"""
                "\u2029" -> """\u2029"""
                else -> match
            }
        }
}
