package kr.co.ixrario.domain

import java.net.URI

object UrlExtractor {
    // A URL ends at whitespace, Hangul, a quote or an angle bracket.
    private val urlPattern = Regex("""https?://[^\s"'<>\p{IsHangul}]+""", RegexOption.IGNORE_CASE)

    /**
     * Adds "https://" when the text has no scheme, as ContentClassifier does. Anything that is not
     * an http or https URL with a host gives null.
     */
    fun normalizeHttpUrl(rawUrl: String?): String? {
        if (rawUrl.isNullOrBlank()) return null
        val trimmed = rawUrl.trim()
        val withScheme = if ("://" in trimmed) trimmed else "https://$trimmed"
        val uri = runCatching { URI(withScheme) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrEmpty()) return null
        return withScheme
    }

    /** Trailing sentence punctuation and a closing parenthesis are not part of the URL. */
    fun extract(text: String): List<String> =
        urlPattern.findAll(text).map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')') }.toList()
}
