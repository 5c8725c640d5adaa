/*
 * Why an item was saved: view later or keep permanently.
 */
package kr.co.ixrario.domain

enum class SavePurpose { VIEW_LATER, KEEP_PERMANENTLY }
