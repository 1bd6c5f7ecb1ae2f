/*
 * Turns a food transition plan into a daily mix of new and old food, and advises how to move
 * through that schedule from stool and appetite feedback. buildSchedule maps each step of a fixed
 * 7-day or 14-day ratio curve to grams, and evaluateFeedback returns the next day index. Both pick
 * the curve with the same totalDays >= 14 test, so their day indices match.
 */
package com.lornera.petmemo.domain

import com.lornera.petmemo.data.AppetiteLevel
import com.lornera.petmemo.data.FoodTransitionPlan
import com.lornera.petmemo.data.StoolQuality
import kotlin.math.roundToInt

/**
 * 换粮引擎
 * 7/14 天渐进过渡日历：根据反馈原地停留/加量/回退观察。
 */
object FoodTransitionEngine {

    data class TransitionDayStep(
        val dayIndex: Int,          // 第几天（从 1 开始）
        val newRatioPct: Int,       // 新粮比例 0..100
        val oldRatioPct: Int,       // 旧粮比例 0..100
        val newGrams: Int,
        val oldGrams: Int,
        val phaseLabel: String
    )

    /** 7 天曲线：20/30/45/55/70/85/100；14 天曲线：10/15/20/25/35/40/50/55/65/75/80/90/95/100 */
    private val ratios7 = listOf(20, 30, 45, 55, 70, 85, 100)
    private val ratios14 = listOf(10, 15, 20, 25, 35, 40, 50, 55, 65, 75, 80, 90, 95, 100)

    fun buildSchedule(plan: FoodTransitionPlan): List<TransitionDayStep> {
        /**
         * Grams are clamped to 20..1500 first, so a zero or negative plan still gives a schedule.
         */
        val total = plan.dailyTotalGrams.coerceIn(20, 1500)
        val ratios = if (plan.totalDays >= 14) ratios14 else ratios7
        return ratios.mapIndexed { idx, newPct ->
            val newG = (total * newPct / 100.0).roundToInt()
            // Old grams take what is left after the rounded new grams, so each day adds up to the
            // total: 250 g at 45% gives 112.5, rounded to 113 new and 137 old.
            val oldG = (total - newG).coerceAtLeast(0)
            TransitionDayStep(
                dayIndex = idx + 1,
                newRatioPct = newPct,
                oldRatioPct = (100 - newPct).coerceAtLeast(0),
                newGrams = newG,
                oldGrams = oldG,
                phaseLabel = when {
                    // Labels go by upper bound: 10 to 25 is the first phase, 30 to 55 the second
                    // and 65 to 95 the third.
                    newPct <= 25 -> "初探适应"
                    newPct <= 55 -> "半半混合"
                    newPct < 100 -> "主力过渡"
                    else -> "完成切换"
                }
            )
        }
    }

    enum class TransitionAction(val label: String) {
        ADVANCE("顺利推进下一日"),
        HOLD_ONE_DAY("当前比例巩固 1 天"),
        ROLLBACK_OBSERVE("回退上一档并观察肠胃")
    }

    data class TransitionAdvice(
        val action: TransitionAction,
        val message: String,
        val nextDayIndex: Int
    )

    fun evaluateFeedback(
        currentDay: Int,
        totalDays: Int,
        stool: StoolQuality,
        appetite: AppetiteLevel
    ): TransitionAdvice {
        /**
         * A day outside the curve is clamped to it, so day 9 with totalDays 7 is treated as day 7.
         */
        val day = currentDay.coerceIn(1, if (totalDays >= 14) 14 else 7)
        val bad = stool == StoolQuality.LOOSE || appetite == AppetiteLevel.REFUSED
        val caution = stool == StoolQuality.SOFT || appetite == AppetiteLevel.PICKY
        /**
         * Warning signs are checked before caution, so loose stool with a picky appetite still
         * rolls back. Day 1 cannot roll back any further, and the last day cannot advance past
         * itself.
         */
        return when {
            bad -> TransitionAdvice(
                action = TransitionAction.ROLLBACK_OBSERVE,
                message = "出现软便拉稀或拒食信号，建议明日回退一档比例并搭配益生菌观察 24 小时；如持续加重请咨询兽医。",
                nextDayIndex = (day - 1).coerceAtLeast(1)
            )
            caution -> TransitionAdvice(
                action = TransitionAction.HOLD_ONE_DAY,
                message = "肠胃处于轻度适应期，建议明日维持当前新旧粮克重巩固 1 天，待便便成形后再提升新粮占比。",
                nextDayIndex = day
            )
            else -> TransitionAdvice(
                action = TransitionAction.ADVANCE,
                message = if (day >= (if (totalDays >= 14) 14 else 7)) {
                    "恭喜顺利完成全部换粮周期，肠胃适应极佳，可直接按新粮日常餐单投喂！"
                } else {
                    "便便成形且食欲积极，明日可顺利进入第 ${day + 1} 天配比。"
                },
                nextDayIndex = (day + 1).coerceAtMost(if (totalDays >= 14) 14 else 7)
            )
        }
    }
}
