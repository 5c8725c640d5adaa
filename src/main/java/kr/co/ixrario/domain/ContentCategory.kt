/*
 * Categories ContentClassifier assigns to a URL; OTHER covers anything unmatched.
 */
package kr.co.ixrario.domain

enum class ContentCategory { VIDEO, SHOPPING, CONVERSATION, ARTICLE, PLACE, OTHER }
