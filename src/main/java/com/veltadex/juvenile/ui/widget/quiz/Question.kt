/*
 * Builds a quiz question from an ArticleOption whose childOptionIds list its answers. Each id is
 * looked up in allNodes, and the answers with the top score are marked primary; each answer can
 * carry its own follow-up question.
 */
package com.veltadex.juvenile.ui.widget.quiz

import com.veltadex.juvenile.model.ArticleOption

data class Question(
        val description: String,
        val questionImage: String?,
        val answers: List<Answer>,
        var hasBeenAnswered: Boolean
) {
    companion object {
        fun create(currentItem: ArticleOption, allNodes: List<ArticleOption>): Question {
            var maxPoint = -1
            val answers = mutableListOf<Answer>()
            val childOptionIds = currentItem.childOptionIds
            if (!childOptionIds.isNullOrEmpty()) {
                // Ids are comma-separated, and blank, non-numeric or unmatched pieces are skipped:
                // "3,,x,9" yields answers for 3 and 9 when both nodes exist.
                val childOptionIdsStr = childOptionIds.split(",")
                childOptionIdsStr.forEach { idStr ->
                    if (idStr.isNotBlank()) {
                        idStr.toIntOrNull()?.let { id ->
                            val option = allNodes.firstOrNull { it.id == id }
                            option?.let { answerOption ->
                                answers.add(Answer.create(option, allNodes))
                                maxPoint = maxOf(maxPoint, answerOption.score ?: -1)
                            }
                        }
                    }
                }
            }

            // Every answer whose point equals the highest score is primary, so a tie marks
            // several. Unscored answers hold -1 and become primary only when no answer has a
            // score.
            answers.forEach {
                it.isPrimary = it.point == maxPoint
            }

            return Question(currentItem.title ?: "",
                    currentItem.finalVideoImage,
                    answers.toList(),
                    currentItem.curUserHasChosen ?: false)
        }
    }
}
