/*
 * Plain JUnit tests of the URL rules: ContentClassifier.classify on each URL in the map,
 * UrlExtractor.normalizeHttpUrl on scheme and host checks, and UrlExtractor.extract on where a URL
 * ends.
 */
package kr.co.ixrario.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    @Test
    fun classifierSortsUrlsIntoCategories() {
        // Covers a bare host, blank input, and a host that merely contains a known site name,
        // which must stay OTHER.
        val expected = mapOf(
            "https://m.youtube.com/watch?v=1" to ContentCategory.VIDEO,
            "www.coupang.com/vp/1" to ContentCategory.SHOPPING,
            "https://open.kakao.com/o/abc" to ContentCategory.CONVERSATION,
            "https://map.naver.com/p/1" to ContentCategory.PLACE,
            "https://example.com/news/1" to ContentCategory.ARTICLE,
            "https://notyoutube.com/" to ContentCategory.OTHER,
            "https://amazon.com/video/1" to ContentCategory.VIDEO,
            "  " to ContentCategory.OTHER,
        )
        // The URL is the assertion message, so a failure names the input.
        expected.forEach { (url, category) -> assertEquals(url, category, ContentClassifier.classify(url)) }
    }

    @Test
    fun normalizeKeepsOnlyHttpUrlsWithAHost() {
        assertEquals("https://example.com/a", UrlExtractor.normalizeHttpUrl(" example.com/a "))
        assertEquals("http://example.com", UrlExtractor.normalizeHttpUrl("http://example.com"))
        assertNull(UrlExtractor.normalizeHttpUrl("ftp://example.com/file"))
        // Parses, but with no host, so it is rejected.
        assertNull(UrlExtractor.normalizeHttpUrl("https:///path"))
        assertNull(UrlExtractor.normalizeHttpUrl(" "))
        assertNull(UrlExtractor.normalizeHttpUrl(null))
    }

    @Test
    fun extractStopsAtKoreanTextAndDropsTrailingPunctuation() {
        assertEquals(
            listOf("https://a.com/x", "http://b.com/y?q=1", "https://c.com"),
            UrlExtractor.extract("보기 https://a.com/x에서 (http://b.com/y?q=1). \"https://c.com\" ftp://d.com"),
        )
    }
}
