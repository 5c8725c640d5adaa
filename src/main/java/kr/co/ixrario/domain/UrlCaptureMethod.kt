/*
 * How a link was captured; captured-screen links use ACCESSIBILITY.
 */
package kr.co.ixrario.domain

enum class UrlCaptureMethod { MANUAL, ACCESSIBILITY }
