/*
 * Domain form of one saved link, without its item's id.
 */
package kr.co.ixrario.domain

data class SavedLink(
    val id: Long,
    val url: String,
    val kind: LinkKind,
    val captureMethod: UrlCaptureMethod
)
