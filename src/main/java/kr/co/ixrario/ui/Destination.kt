/*
 * Defines four fixed destinations, each carrying a Korean text label.
 */
package kr.co.ixrario.ui

enum class Destination(val label: String) {
    INBOX("받은함"),
    ARCHIVE("보관함"),
    DONE("완료함"),
    SETTINGS("설정")
}
