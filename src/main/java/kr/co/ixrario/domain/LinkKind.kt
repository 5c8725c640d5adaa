package kr.co.ixrario.domain

/**
 * Declaration order matters: links are sorted by kind, so the original link comes first.
 */
enum class LinkKind { ORIGINAL, EMBEDDED }
