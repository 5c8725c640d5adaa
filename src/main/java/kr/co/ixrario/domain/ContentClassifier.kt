/*
 * Guesses a content category for a URL from its host and path. The host is matched against fixed
 * domain lists, and the lowercased path is checked for keyword substrings. Blank, unparsable or
 * hostless input yields OTHER.
 */
package kr.co.ixrario.domain

import java.net.URI

object ContentClassifier {
    private val videoHosts = setOf("youtube.com", "youtu.be", "vimeo.com", "tiktok.com")
    private val shoppingHosts = setOf(
        "coupang.com", "11st.co.kr", "gmarket.co.kr", "amazon.com", "aliexpress.com"
    )
    private val conversationHosts = setOf("open.kakao.com", "discord.com", "slack.com", "threads.net")
    private val placeHosts = setOf("maps.google.com", "map.naver.com", "place.map.kakao.com")

    fun classify(rawUrl: String?): ContentCategory {
        if (rawUrl.isNullOrBlank()) return ContentCategory.OTHER
        // Without a scheme, "youtu.be/x" would parse with a null host, so https is added to expose
        // the host.
        val withScheme = if ("://" in rawUrl) rawUrl.trim() else "https://${rawUrl.trim()}"
        val uri = runCatching { URI(withScheme) }.getOrNull() ?: return ContentCategory.OTHER
        val host = uri.host?.lowercase()?.removePrefix("www.") ?: return ContentCategory.OTHER
        val path = uri.path.orEmpty().lowercase()

        // The first matching branch wins; for example "amazon.com/video/1" is VIDEO, not SHOPPING,
        // because the video check runs first.
        return when {
            host.matchesAny(videoHosts) || path.contains("/watch") || path.contains("/video") ->
                ContentCategory.VIDEO
            host.matchesAny(shoppingHosts) ||
                listOf("/product", "/products", "/item", "/shop").any { path.contains(it) } ->
                ContentCategory.SHOPPING
            host.matchesAny(conversationHosts) ||
                listOf("/chat", "/channel", "/messages").any { path.contains(it) } ->
                ContentCategory.CONVERSATION
            host.matchesAny(placeHosts) ||
                listOf("/maps", "/place", "/location").any { path.contains(it) } ->
                ContentCategory.PLACE
            listOf("/article", "/news", "/blog", "/post", "/read").any { path.contains(it) } ->
                ContentCategory.ARTICLE
            else -> ContentCategory.OTHER
        }
    }

    /**
     * Subdomains match too: "m.youtube.com" ends with ".youtube.com", while "notyoutube.com"
     * matches neither test.
     */
    private fun String.matchesAny(domains: Set<String>) =
        domains.any { this == it || endsWith(".$it") }
}
