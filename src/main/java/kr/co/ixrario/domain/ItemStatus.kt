/*
 * Item states, declared in the order INBOX, ARCHIVED, COMPLETED, which fixes their ordinals.
 */
package kr.co.ixrario.domain

enum class ItemStatus { INBOX, ARCHIVED, COMPLETED }
