/*
 * Builds a quiz tree from a JSON string and a list of article options by wrapping the JSON in a
 * synthetic root option. It can also mark every question in the tree as answered. create returns
 * null on blank JSON, an empty option list or a failed Question.create. With allOpenUp, create
 * calls expand at once, which walks each answer's target question recursively.
 */
package com.veltadex.juvenile.ui.widget.quiz

import com.veltadex.juvenile.model.ArticleOption

data class Quiz(val rootQuestion: Question) {

    fun expand() {
        expandNode(rootQuestion)
    }

    private fun expandNode(question: Question?) {
        question ?: return

        question.hasBeenAnswered = true

        question.answers.forEach {
            expandNode(it.targetQuestion)
        }
    }

    companion object Factory {
        fun create(json: String?, articleOptionList: List<ArticleOption>?, curUserHasChosen: Boolean?, videoImage: String? = null, allOpenUp: Boolean = false): Quiz? {
            if (json.isNullOrBlank() || articleOptionList.isNullOrEmpty()) return null

            val rootArticleOption = ArticleOption().apply {
                // The root is a synthetic option with id -1 that carries the raw JSON as its child
                // option ids, and Question.create builds the tree from it.
                id = -1
                childOptionIds = json
                url = ""
                this.curUserHasChosen = curUserHasChosen
                finalVideoImage = videoImage
            }

            val rootQuestion = Question.create(rootArticleOption, articleOptionList) ?: return null
            return Quiz(rootQuestion).apply {
                if (allOpenUp) {
                    this.expand()
                }
            }
        }
    }
}
