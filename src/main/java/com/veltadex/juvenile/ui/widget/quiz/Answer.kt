/*
 * Holds one selectable quiz answer and builds it from an ArticleOption. An option that has child
 * ids gets a nested follow-up Question, so Answer.create and Question.create call each other down
 * the option tree.
 */
package com.veltadex.juvenile.ui.widget.quiz

import com.veltadex.juvenile.model.ArticleOption

data class Answer(val id: Int,
                   val content: String,
                   val videoUrl: String,
                   val targetQuestion: Question? = null,
                   val point: Int = -1,
                   var isPrimary: Boolean = false,
                   val couldBeReAnswered: Boolean = false) {
    companion object {
        fun create(currentItem: ArticleOption, allNodes: List<ArticleOption>): Answer {
            val targetQuestion = if (!currentItem.childOptionIds.isNullOrBlank()) {
                Question.create(currentItem, allNodes)
            } else null

            // Missing fields fall back to -1, an empty string or false. isPrimary starts false,
            // and Question.create sets it afterwards.
            return Answer(currentItem.id ?: -1,
                    currentItem.title ?: "",
                    currentItem.url ?: "",
                    targetQuestion,
                    currentItem.score ?: -1,
                    false,
                    currentItem.isOptionReelection ?: false)
        }
    }
}
