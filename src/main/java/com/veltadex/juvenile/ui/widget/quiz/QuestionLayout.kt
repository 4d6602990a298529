/*
 * Shows a quiz question's answers as a vertical stack of colored buttons at the bottom of a
 * FrameLayout. A rotating halo is drawn behind the chosen answer and a point bubble above it.
 * Setting question rebuilds the buttons when it changes; otherwise it resets the halo and bubbles
 * and reveals the existing buttons. New buttons start transparent, so animateAnswersIn or
 * updateAnswers must run to show them. A tap reports to onAnswerSelectedListener, fades out the
 * other answers and moves the halo. showToast then places a point bubble over a given position.
 */
package com.veltadex.juvenile.ui.widget.quiz

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.dpToPx

class QuestionLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var question: Question? = null

        set(value) {
            // Question is a data class, so != compares contents. Assigning an equal question, even
            // a new instance, keeps the old stored instance and only refreshes the existing
            // buttons.
            if (field != value && value != null) {
                field = value
                //题目有变化，更新题目显示界面
                bindQuestion(value)
            } else {
                //更新答案
                if (value == null) {
                    // Clearing the field first lets updateAnswers see null and remove every
                    // button.
                    field = null
                }
                updateAnswers()
            }
        }

    var onAnswerSelectedListener: OnAnswerSelectedListener? = null

    /**
     * The four color sets are cycled by answer index modulo four, so index 5 uses the green set.
     * background and pointBackground name the same drawable.
     */
    private val answerResources: List<AnswerResource> = listOf(
            AnswerResource(
                    R.drawable.bg_quiz_answer_yellow_radius_22,
                    R.drawable.bg_quiz_answer_yellow_radius_22,
                    R.drawable.bg_quiz_answer_yellow_radius_11,
                    R.drawable.ic_quiz_answer_yellow_head,
                    R.drawable.ic_quiz_toast_yellow),
            AnswerResource(
                    R.drawable.bg_quiz_answer_green_radius_22,
                    R.drawable.bg_quiz_answer_green_radius_22,
                    R.drawable.bg_quiz_answer_green_radius_11,
                    R.drawable.ic_quiz_answer_green_head,
                    R.drawable.ic_quiz_toast_green),
            AnswerResource(
                    R.drawable.bg_quiz_answer_blue_radius_22,
                    R.drawable.bg_quiz_answer_blue_radius_22,
                    R.drawable.bg_quiz_answer_blue_radius_11,
                    R.drawable.ic_quiz_answer_blue_head,
                    R.drawable.ic_quiz_toast_blue),
            AnswerResource(
                    R.drawable.bg_quiz_answer_purple_radius_22,
                    R.drawable.bg_quiz_answer_purple_radius_22,
                    R.drawable.bg_quiz_answer_purple_radius_11,
                    R.drawable.ic_quiz_answer_purple_head,
                    R.drawable.ic_quiz_toast_purple)
    )
    private val answerContainer = LinearLayout(context)
    private val haloContainer = FrameLayout(context)
    private val halo = ImageView(context)
    /**
     * Makes a full turn about the halo's own center. It is started only after the halo has faded
     * in.
     */
    private val haloRotation = RotateAnimation(0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f)
    /**
     * Both bubbles are inflated with this as the layout-params parent but are attached only in
     * init. showToast shows at most one of them at a time.
     */
    private val toastView: View =
            LayoutInflater.from(context).inflate(R.layout.item_quiz_toast, this, false)
    private val toastSmallView: View =
            LayoutInflater.from(context).inflate(R.layout.item_quiz_toast_small, this, false)

    init {
        //初始化背景Halo
        haloContainer.layoutParams = this.generateDefaultLayoutParams().also {
            it.width = LayoutParams.WRAP_CONTENT
            it.height = LayoutParams.WRAP_CONTENT
            it.gravity = Gravity.CENTER_HORIZONTAL
        }

        halo.layoutParams = this.generateDefaultLayoutParams().also {
            val size = context.dpToPx(410f)
            it.width = size
            it.height = size
            it.gravity = Gravity.CENTER_HORIZONTAL
        }
        halo.scaleType = ImageView.ScaleType.FIT_CENTER
        halo.setImageResource(R.drawable.ic_quiz_halo)
        haloContainer.addView(halo)
        haloContainer.visibility = INVISIBLE

        addView(haloContainer)

        //初始化容器，用于放置答案按钮，位于底部，纵向排列
        answerContainer.layoutParams = this.generateDefaultLayoutParams().also {
            // Width keeps FrameLayout's default match-parent, so the buttons center across the
            // full width.
            it.gravity = Gravity.BOTTOM
            it.height = LayoutParams.WRAP_CONTENT
            it.bottomMargin = context.dpToPx(16f)
        }
        answerContainer.gravity = Gravity.CENTER_HORIZONTAL
        answerContainer.orientation = LinearLayout.VERTICAL

        addView(answerContainer)

        toastView.visibility = INVISIBLE
        toastSmallView.visibility = INVISIBLE
        // The bubbles are added last, so they draw above the answer buttons.
        addView(toastView)
        addView(toastSmallView)


        // A linear interpolator with infinite repeat gives a steady spin of one turn every 6
        // seconds.
        haloRotation.duration = 6000
        haloRotation.repeatCount = Animation.INFINITE
        haloRotation.interpolator = LinearInterpolator()

    }

    private fun bindQuestion(question: Question) {
        // Rebuilds one button per answer in list order. The index sets the button's colors and is
        // the position reported on click.
        resetViews()
        answerContainer.removeAllViews()
        question.answers.forEachIndexed { index, it ->
            answerContainer.addView(createAnswerView(index, it))
        }
    }

    /**
     * Keeps the existing buttons and does not rebuild them. With a question set, it shows every
     * button at full opacity; with none, it removes them all.
     */
    fun updateAnswers() {
        resetViews()
        if (question == null) {
            answerContainer.removeAllViews()
        } else {
            val answerCount = answerContainer.childCount
            for (i in 0 until answerCount) {
                val childAt = answerContainer.getChildAt(i)
                childAt.visibility = View.VISIBLE
                // A chosen answer faded the others out; they come back fully shown.
                childAt.alpha = 1f
            }
        }
    }

    /**
     * 答案从左往右逐个飞入
     */
    fun animateAnswersIn() {
        // Each button slides 100px in from the left while fading in over 300ms, staggered 100ms by
        // index. The third button (i=2) starts at 200ms and ends at 500ms.
        val answerCount = answerContainer.childCount
        for (i in 0 until answerCount) {
            val childAt = answerContainer.getChildAt(i)
            // Each button is put back to its start state first, so calling this again restarts the
            // entry from the left.
            childAt.clearAnimation()
            childAt.visibility = View.VISIBLE
            childAt.alpha = 0f
            childAt.translationX = -100f
            childAt.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .setDuration(300)
                    .setInterpolator(LinearInterpolator())
                    .setStartDelay(i * 100L)
                    .start()
        }
    }

    private fun createAnswerView(index: Int, answer: Answer): View {

        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_quiz_answer, answerContainer, false)

        val answerResource = answerResources[index % answerResources.size]
        view.setBackgroundResource(answerResource.background)

        val indicatorOdd = view.findViewById<View>(R.id.indicatorOdd)
        val indicatorEven = view.findViewById<View>(R.id.indicatorEven)
        // (index + 1) and 1 is 1 for even indices. Index 0 shows indicatorOdd and index 1 shows
        // indicatorEven, alternating down the list.
        if ((index + 1) and 1 == 1) {
            indicatorOdd.visibility = View.VISIBLE
            indicatorEven.visibility = View.INVISIBLE
        } else {
            indicatorOdd.visibility = View.INVISIBLE
            indicatorEven.visibility = View.VISIBLE
        }

        val header = view.findViewById<ImageView>(R.id.header)
        header.setBackgroundResource(answerResource.header)


        val contentView = view.findViewById<TextView>(R.id.content)
        contentView.text = answer.content

        // The listener hears of the tap before the highlight runs, and both use the button's
        // position in the container.
        view.setOnClickListener {
            onAnswerSelectedListener?.onAnswerSelected(index, answer)
            highlightAnswer(index)
        }

        //初始的时候，透明，不显示，等待动画
        view.alpha = 0f
        return view
    }

    private fun bindToast(position: Int, point: Int, isSmall: Boolean) {
        // Uses the color set of the answer at position and fills the chosen bubble variant with
        // the point number.
        val answerResource = answerResources[position % answerResources.size]
        val toast = if (isSmall) toastSmallView else toastView

        toast.setBackgroundResource(if (isSmall) answerResource.pointBackgroundSmall
        else answerResource.pointBackground)

        toast.findViewById<ImageView>(R.id.indicator)
                .setImageResource(answerResource.pointHeader)

        val view = toast.findViewById<TextView>(R.id.point)
        view.text = point.toString()
    }

    /**
     * Only the halo and bubbles are touched here; the answer buttons' opacity is left to the
     * callers.
     */
    private fun resetViews() {
        //重置，干掉之前可能遗留的动画
        haloContainer.clearAnimation()
        halo.clearAnimation()

        haloContainer.visibility = INVISIBLE
        toastView.visibility = INVISIBLE
        toastSmallView.visibility = INVISIBLE
    }

    /**
     * The other buttons fade out over 300ms and then turn INVISIBLE, which keeps their space, so
     * the tapped button does not move.
     */
    private fun highlightAnswer(index: Int) {
        val answerCount = answerContainer.childCount
        for (i in 0 until answerCount) {
            if (i != index) {
                val childAt = answerContainer.getChildAt(i)
                childAt.clearAnimation()
                childAt.alpha = 1f
                childAt.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            childAt.visibility = INVISIBLE
                        }
                        .start()
            }
        }

        //显示背景halo
        haloContainer.visibility = VISIBLE
        // Translation is cleared before measuring, so getLocationInWindow reads the halo
        // container's resting position.
        haloContainer.translationY = 0f
        haloContainer.alpha = 0f

        haloContainer.clearAnimation()
        halo.clearAnimation()

        val childAt = answerContainer.getChildAt(index)
        //计算选中位置，调整halo的y轴位置
        val currentAnswerLoc = IntArray(2)
        childAt.getLocationInWindow(currentAnswerLoc)

        val haloContainerLoc = IntArray(2)
        haloContainer.getLocationInWindow(haloContainerLoc)

        // Suppose the button's top is at 900px and the container's top at 100px, giving an offset
        // of 800. With a 1230px container and a 130px button, yDistance = 800 - 550 = 250, which
        // centers the halo on the button. This relies on both views already being laid out.
        val offset = currentAnswerLoc[1] - haloContainerLoc[1]
        val yDistance = offset - (haloContainer.height - childAt.height) / 2f
        haloContainer.translationY = yDistance

        //显示背景，然后旋转动画
        haloContainer.animate()
                .alpha(1f)
                .setDuration(300)
                .withEndAction { halo.startAnimation(haloRotation) }
                .start()
    }

    fun showToast(position: Int, point: Int, isSmall: Boolean) {
        val answerCount = answerContainer.childCount
        // A position outside the current buttons is ignored.
        if (position < 0 || answerCount <= position) {
            return
        }

        val childAt = answerContainer.getChildAt(position)
        val currentLoc = IntArray(2)
        childAt.getLocationInWindow(currentLoc)

        if (point > 0) {
            bindToast(position, point, isSmall)
            toastView.visibility = if (isSmall) INVISIBLE else VISIBLE
            toastSmallView.visibility = if (isSmall) VISIBLE else INVISIBLE

            val toast = if (isSmall) toastSmallView else toastView
            toast.clearAnimation()
            // Translation is cleared so the measured location is the bubble's resting position.
            toast.translationY = 0f

            val toastLoc = IntArray(2)
            toast.getLocationInWindow(toastLoc)

            // Puts the bubble's bottom edge 20dp above the button's top. With the button top at
            // 900, 20dp = 60px, a height of 120 and a resting top of 0, translationY is 720.
            toast.translationY = (currentLoc[1] - context.dpToPx(20f)
                    - toast.height).toFloat() - toastLoc[1]
            // The bubble slides in from 100px to the left while fading in over 300ms.
            toast.translationX = -100f
            toast.alpha = 0f


            toast.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .setDuration(300)
                    .start()
        } else {
            // Zero or negative points hide both bubbles; resetViews later sets them back to
            // INVISIBLE.
            toastView.visibility = GONE
            toastSmallView.visibility = GONE
        }
    }

    /**
     * Drawable ids for one color set: the button background, the two bubble backgrounds, the
     * button header and the bubble icon.
     */
    data class AnswerResource(
            val background: Int,
            val pointBackground: Int,
            val pointBackgroundSmall: Int,
            val header: Int,
            val pointHeader: Int
    )

    /**
     * Called on every tap with the button's position and its Answer, before the highlight starts.
     */
    interface OnAnswerSelectedListener {
        fun onAnswerSelected(position: Int, answer: Answer)
    }
}
