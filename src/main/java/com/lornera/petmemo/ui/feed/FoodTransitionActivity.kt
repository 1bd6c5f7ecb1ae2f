/*
 * Screen for planning and following a gradual switch from one pet food to another for a single
 * pet. onCreate binds the views, loads or creates the pet's plan through FeedPlanStore, wires the
 * chips and buttons, and then renders everything. The plan lives in activePlan and is replaced by
 * a copy whenever it is saved or a day is recorded, and renderAll rebuilds the hero text, schedule
 * rows and history from it. The stool, appetite and duration chips only update fields that feed an
 * advice preview from FoodTransitionEngine. The record button stores a day log with that advice
 * and then reloads the plan from the store.
 */
package com.lornera.petmemo.ui.feed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R
import com.lornera.petmemo.data.AppetiteLevel
import com.lornera.petmemo.data.FoodTransitionPlan
import com.lornera.petmemo.data.StoolQuality
import com.lornera.petmemo.data.TransitionDayLog
import com.lornera.petmemo.domain.FoodTransitionEngine
import com.lornera.petmemo.domain.PetNutritionPlanner
import com.lornera.petmemo.util.FeedPlanStore
import com.lornera.petmemo.util.SystemBars
import java.util.UUID

/**
 * 换粮管家：渐变配比调度、反馈建议、历史打卡。
 */
class FoodTransitionActivity : AppCompatActivity() {

    private lateinit var tvPetTag: TextView
    private lateinit var tvHeroDay: TextView
    private lateinit var tvHeroRatio: TextView
    private lateinit var tvHeroFoods: TextView
    private lateinit var tvAdviceTitle: TextView
    private lateinit var tvAdviceBody: TextView
    private lateinit var llScheduleRows: LinearLayout
    private lateinit var llHistoryLogs: LinearLayout

    private lateinit var chipStoolNormal: TextView
    private lateinit var chipStoolSoft: TextView
    private lateinit var chipStoolLoose: TextView
    private lateinit var chipAppGreat: TextView
    private lateinit var chipAppPicky: TextView
    private lateinit var chipAppRefused: TextView

    private lateinit var etOldFood: EditText
    private lateinit var etNewFood: EditText
    private lateinit var etDailyGrams: EditText
    private lateinit var chipDays7: TextView
    private lateinit var chipDays14: TextView

    /**
     * Resolved once in loadActivePlan. It is the key for reading and writing this pet's plan and
     * its day logs.
     */
    private var activePetId: String = ""
    /**
     * Must be set by loadActivePlan before any render or click handler reads it, which is why
     * onCreate calls loadActivePlan before wireControls and renderAll.
     */
    private lateinit var activePlan: FoodTransitionPlan
    private var selectedStool: StoolQuality = StoolQuality.NORMAL
    private var selectedAppetite: AppetiteLevel = AppetiteLevel.GREAT
    /**
     * Holds only 7 or 14. Tapping a duration chip changes the highlight only; the plan's totalDays
     * changes when the save button is pressed.
     */
    private var selectedDays = 7

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food_transition)
        SystemBars.applySystemBarInsets(findViewById(R.id.transition_toolbar), top = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.transition_scroll), bottom = true)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        // bindViews has to run first because loadActivePlan writes into tvPetTag and the three
        // edit fields.
        bindViews()
        loadActivePlan()
        wireControls()
        renderAll()
    }

    private fun bindViews() {
        tvPetTag = findViewById(R.id.tv_pet_tag)
        tvHeroDay = findViewById(R.id.tv_hero_day)
        tvHeroRatio = findViewById(R.id.tv_hero_ratio)
        tvHeroFoods = findViewById(R.id.tv_hero_foods)
        tvAdviceTitle = findViewById(R.id.tv_advice_title)
        tvAdviceBody = findViewById(R.id.tv_advice_body)
        llScheduleRows = findViewById(R.id.ll_schedule_rows)
        llHistoryLogs = findViewById(R.id.ll_history_logs)
        chipStoolNormal = findViewById(R.id.chip_stool_normal)
        chipStoolSoft = findViewById(R.id.chip_stool_soft)
        chipStoolLoose = findViewById(R.id.chip_stool_loose)
        chipAppGreat = findViewById(R.id.chip_app_great)
        chipAppPicky = findViewById(R.id.chip_app_picky)
        chipAppRefused = findViewById(R.id.chip_app_refused)
        etOldFood = findViewById(R.id.et_old_food)
        etNewFood = findViewById(R.id.et_new_food)
        etDailyGrams = findViewById(R.id.et_daily_grams)
        chipDays7 = findViewById(R.id.chip_days_7)
        chipDays14 = findViewById(R.id.chip_days_14)
    }

    /**
     * The pet id comes from a non-blank intent extra, otherwise from the selected pet, otherwise
     * "pet_default". If no stored pet matches that id, the selected pet supplies the name and the
     * default grams instead.
     */
    private fun loadActivePlan() {
        FeedPlanStore.ensureStarterSeeded()
        val selectedPet = FeedPlanStore.getSelectedPet()
        val argPetId = intent.getStringExtra(EXTRA_PET_ID)?.takeIf { it.isNotBlank() }
        activePetId = argPetId ?: selectedPet?.id ?: "pet_default"
        val pet = FeedPlanStore.getPets().firstOrNull { it.id == activePetId }
            ?: selectedPet
        tvPetTag.text = pet?.name ?: "默认毛孩"

        // The starting daily amount is the planner's dry grams for the pet, or 60 when no pet is
        // available at all.
        val dailyDefault = pet?.let { PetNutritionPlanner.calcDailyPlan(it).dryGrams } ?: 60
        var plan = FeedPlanStore.getTransitionPlan(activePetId)
        // With no stored plan, a placeholder plan of 7 days starting at day 1 is created and saved
        // right away, so later store reads and log writes find a plan for this pet.
        if (plan == null) {
            plan = FoodTransitionPlan(
                id = "trans_${UUID.randomUUID().toString().take(8)}",
                petId = activePetId,
                oldFoodName = "当前日常主粮",
                newFoodName = "目标新口粮",
                totalDays = 7,
                dailyTotalGrams = dailyDefault,
                currentDayIndex = 1,
                updatedAtMs = System.currentTimeMillis(),
                synced = false
            )
            FeedPlanStore.saveTransitionPlan(plan)
        }
        activePlan = plan
        // Any stored duration of 14 or more highlights the 14 chip, and anything shorter
        // highlights 7. For example, a stored 10 shows the 7 chip, and the plan keeps 10 until the
        // user saves.
        selectedDays = if (plan.totalDays >= 14) 14 else 7
        etOldFood.setText(activePlan.oldFoodName)
        etNewFood.setText(activePlan.newFoodName)
        etDailyGrams.setText(activePlan.dailyTotalGrams.toString())
    }

    private fun wireControls() {
        chipStoolNormal.setOnClickListener { selectedStool = StoolQuality.NORMAL; updateFeedbackPreview() }
        chipStoolSoft.setOnClickListener { selectedStool = StoolQuality.SOFT; updateFeedbackPreview() }
        chipStoolLoose.setOnClickListener { selectedStool = StoolQuality.LOOSE; updateFeedbackPreview() }
        chipAppGreat.setOnClickListener { selectedAppetite = AppetiteLevel.GREAT; updateFeedbackPreview() }
        chipAppPicky.setOnClickListener { selectedAppetite = AppetiteLevel.PICKY; updateFeedbackPreview() }
        chipAppRefused.setOnClickListener { selectedAppetite = AppetiteLevel.REFUSED; updateFeedbackPreview() }

        chipDays7.setOnClickListener {
            selectedDays = 7
            updateDaysChips()
        }
        chipDays14.setOnClickListener {
            selectedDays = 14
            updateDaysChips()
        }

        findViewById<View>(R.id.btn_save_plan).setOnClickListener {
            // Blank inputs fall back to default names, so a saved plan never carries an empty food
            // name.
            val oldName = etOldFood.text?.toString().orEmpty().trim().ifEmpty { "当前旧粮" }
            val newName = etNewFood.text?.toString().orEmpty().trim().ifEmpty { "目标新粮" }
            // Only empty or non-numeric text yields null and triggers the toast. Numbers out of
            // range are clamped rather than rejected: 5 becomes 20 and 3000 becomes 1500.
            val grams = etDailyGrams.text?.toString()?.trim()?.toIntOrNull()?.coerceIn(20, 1500)
            if (grams == null) {
                Toast.makeText(this, "请输入合理的每日主粮克重（20~1500g）", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // currentDayIndex is pulled into the new duration. For example, day 10 of a 14-day
            // plan switched to 7 days becomes day 7, which keeps the schedule lookup in range.
            activePlan = activePlan.copy(
                oldFoodName = oldName,
                newFoodName = newName,
                totalDays = selectedDays,
                dailyTotalGrams = grams,
                currentDayIndex = activePlan.currentDayIndex.coerceIn(1, selectedDays),
                updatedAtMs = System.currentTimeMillis(),
                synced = false
            )
            FeedPlanStore.saveTransitionPlan(activePlan)
            Toast.makeText(this, "已更新 ${selectedDays} 日换粮克重计划", Toast.LENGTH_SHORT).show()
            renderAll()
        }

        findViewById<View>(R.id.btn_record_today).setOnClickListener {
            val schedule = FoodTransitionEngine.buildSchedule(activePlan)
            // currentDayIndex is 1-based, so day 3 reads index 2. An out-of-range day falls back
            // to the first step, and first() throws if the engine returns an empty schedule.
            val today = schedule.getOrNull(activePlan.currentDayIndex - 1) ?: schedule.first()
            // Takes the same inputs as updateFeedbackPreview, so the stored advice matches what
            // the advice card showed when the button was pressed.
            val advice = FoodTransitionEngine.evaluateFeedback(
                currentDay = activePlan.currentDayIndex,
                totalDays = activePlan.totalDays,
                stool = selectedStool,
                appetite = selectedAppetite
            )
            val log = TransitionDayLog(
                dayIndex = today.dayIndex,
                dayKey = FeedPlanStore.todayKey(),
                oldGrams = today.oldGrams,
                newGrams = today.newGrams,
                stool = selectedStool.name,
                appetite = selectedAppetite.name,
                advice = advice.message,
                timestampMs = System.currentTimeMillis()
            )
            // The store receives the engine's nextDayIndex along with the log. How the plan's day
            // moves forward is decided inside FeedPlanStore.
            FeedPlanStore.addTransitionDayLog(activePetId, log, advice.nextDayIndex)
            // Re-reads the plan so the updated day index from the store is rendered. If the read
            // returns null, the in-memory plan is kept.
            activePlan = FeedPlanStore.getTransitionPlan(activePetId) ?: activePlan
            Toast.makeText(this, "已打卡第 ${today.dayIndex} 天：${advice.action.label}", Toast.LENGTH_SHORT).show()
            renderAll()
        }
    }

    /**
     * Recomputes the whole screen from activePlan and the chip fields. It runs once at start and
     * again after every save and record.
     */
    private fun renderAll() {
        updateDaysChips()
        updateFeedbackPreview()
        val schedule = FoodTransitionEngine.buildSchedule(activePlan)
        // Uses the same 1-based lookup and first-step fallback as the record handler, so the hero
        // card and the stored log describe the same step.
        val today = schedule.getOrNull(activePlan.currentDayIndex - 1) ?: schedule.first()
        tvHeroDay.text = "第 ${today.dayIndex} / ${activePlan.totalDays} 天 · ${today.phaseLabel}"
        tvHeroRatio.text = "今日配比：旧粮 ${today.oldGrams}g（${today.oldRatioPct}%）+ 新粮 ${today.newGrams}g（${today.newRatioPct}%）"
        tvHeroFoods.text = "${activePlan.oldFoodName}  →  ${activePlan.newFoodName}"
        renderScheduleRows(schedule)
        renderHistoryLogs()
    }

    /**
     * Restyles the six feedback chips and refreshes the advice card from the current selection.
     * Nothing is saved until a day is recorded.
     */
    private fun updateFeedbackPreview() {
        styleChip(chipStoolNormal, selectedStool == StoolQuality.NORMAL)
        styleChip(chipStoolSoft, selectedStool == StoolQuality.SOFT)
        styleChip(chipStoolLoose, selectedStool == StoolQuality.LOOSE)
        styleChip(chipAppGreat, selectedAppetite == AppetiteLevel.GREAT)
        styleChip(chipAppPicky, selectedAppetite == AppetiteLevel.PICKY)
        styleChip(chipAppRefused, selectedAppetite == AppetiteLevel.REFUSED)
        val advice = FoodTransitionEngine.evaluateFeedback(
            currentDay = activePlan.currentDayIndex,
            totalDays = activePlan.totalDays,
            stool = selectedStool,
            appetite = selectedAppetite
        )
        tvAdviceTitle.text = "决策建议：${advice.action.label}"
        tvAdviceBody.text = advice.message
    }

    private fun updateDaysChips() {
        styleChip(chipDays7, selectedDays == 7)
        styleChip(chipDays14, selectedDays == 14)
    }

    /**
     * Clears the rows and rebuilds them on every call, so repeated renders do not stack
     * duplicates. Padding and margin convert dp to pixels, for example 10 dp at density 3 gives 30
     * px.
     */
    private fun renderScheduleRows(schedule: List<FoodTransitionEngine.TransitionDayStep>) {
        llScheduleRows.removeAllViews()
        val pad = (10 * resources.displayMetrics.density).toInt()
        val margin = (6 * resources.displayMetrics.density).toInt()
        schedule.forEachIndexed { index, step ->
            val isToday = step.dayIndex == activePlan.currentDayIndex
            val isPast = step.dayIndex < activePlan.currentDayIndex
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setBackgroundResource(
                    if (isToday) R.drawable.bg_meal_card_done else R.drawable.bg_meal_card_todo
                )
                setPadding(pad, pad, pad, pad)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Only rows after the first get a top margin, so the list starts flush with
                    // its container.
                    if (index > 0) topMargin = margin
                }
            }
            val tvDay = TextView(this).apply {
                // A width of zero with weight 1 makes the day label take the leftover width and
                // pushes the ratio text to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = "${if (isToday) "● " else if (isPast) "✓ " else ""}Day ${step.dayIndex} · ${step.phaseLabel}"
                textSize = 13f
                setTextColor(
                    ContextCompat.getColor(
                        this@FoodTransitionActivity,
                        if (isToday) R.color.brand_primary_dark else R.color.text_primary
                    )
                )
                paint.isFakeBoldText = isToday
            }
            val tvRatio = TextView(this).apply {
                text = "旧 ${step.oldGrams}g / 新 ${step.newGrams}g (${step.newRatioPct}%)"
                textSize = 12f
                setTextColor(
                    ContextCompat.getColor(
                        this@FoodTransitionActivity,
                        if (isToday) R.color.brand_primary_dark else R.color.text_secondary
                    )
                )
                paint.isFakeBoldText = isToday
            }
            row.addView(tvDay)
            row.addView(tvRatio)
            llScheduleRows.addView(row)
        }
    }

    /**
     * Rebuilds the feedback history each render and shows a hint text when the store has no logs
     * for this pet.
     */
    private fun renderHistoryLogs() {
        llHistoryLogs.removeAllViews()
        val logs = FeedPlanStore.getTransitionLogs(activePetId)
        if (logs.isEmpty()) {
            llHistoryLogs.addView(TextView(this).apply {
                text = "尚未打卡肠胃反馈，完成今日喂食后点上方按钮记录吧。"
                textSize = 13f
                setTextColor(ContextCompat.getColor(this@FoodTransitionActivity, R.color.text_secondary))
            })
            return
        }
        val pad = (10 * resources.displayMetrics.density).toInt()
        val margin = (8 * resources.displayMetrics.density).toInt()
        // Shows at most the first 10 logs, in the order FeedPlanStore returns them.
        logs.take(10).forEachIndexed { index, log ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_meal_card_todo)
                setPadding(pad, pad, pad, pad)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    if (index > 0) topMargin = margin
                }
            }
            row.addView(TextView(this).apply {
                // Logs store enum names as strings, and fromName turns them back into enum values
                // to get display labels.
                text = "Day ${log.dayIndex}（${log.dayKey}）· ${StoolQuality.fromName(log.stool).label} · ${AppetiteLevel.fromName(log.appetite).label}"
                textSize = 13f
                setTextColor(ContextCompat.getColor(this@FoodTransitionActivity, R.color.text_primary))
                paint.isFakeBoldText = true
            })
            row.addView(TextView(this).apply {
                text = "配比 旧${log.oldGrams}g + 新${log.newGrams}g · ${log.advice}"
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@FoodTransitionActivity, R.color.text_secondary))
                setPadding(0, (3 * resources.displayMetrics.density).toInt(), 0, 0)
            })
            llHistoryLogs.addView(row)
        }
    }

    /**
     * Shared by the feedback and duration chips. Selected chips get the active pill background,
     * white bold text; unselected ones get the inactive pill and secondary colour.
     */
    private fun styleChip(chip: TextView, selected: Boolean) {
        chip.setBackgroundResource(if (selected) R.drawable.bg_pill_tab_active else R.drawable.bg_pill_tab_inactive)
        chip.setTextColor(
            ContextCompat.getColor(
                this,
                if (selected) R.color.white else R.color.text_secondary
            )
        )
        chip.paint.isFakeBoldText = selected
    }

    companion object {
        private const val EXTRA_PET_ID = "extra_pet_id"

        /**
         * Adds the pet id extra only when it is non-blank. loadActivePlan also ignores a blank
         * extra, so either way the screen falls back to the selected pet.
         */
        fun start(context: Context, petId: String? = null) {
            context.startActivity(
                Intent(context, FoodTransitionActivity::class.java).apply {
                    if (!petId.isNullOrBlank()) putExtra(EXTRA_PET_ID, petId)
                }
            )
        }
    }
}
