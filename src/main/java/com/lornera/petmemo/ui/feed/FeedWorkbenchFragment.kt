/*
 * Builds the feeding tab: a row of pet chips, a nutrition donut with headline figures, one card
 * per meal slot for today, a food-transition summary, recent meal logs and up to three guide
 * articles. onViewCreated wires the fixed buttons and the guide list once. onResume, showing the
 * tab again, each pet switch and each meal save call refreshAll, which rebuilds every
 * pet-dependent view from FeedPlanStore. A meal save writes through FeedPlanStore, redraws at
 * once, then syncs the saved log in a coroutine tied to the view lifecycle and redraws again when
 * the sync returns. Pet and meal data is read from FeedPlanStore; the only field is the sync
 * repository.
 */
package com.lornera.petmemo.ui.feed

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lornera.petmemo.R
import com.lornera.petmemo.data.AppetiteLevel
import com.lornera.petmemo.data.FeedMealLog
import com.lornera.petmemo.data.FeedPetProfile
import com.lornera.petmemo.data.LifeStage
import com.lornera.petmemo.data.LocalKnowledge
import com.lornera.petmemo.data.MealSlot
import com.lornera.petmemo.data.MockFeedSyncRepository
import com.lornera.petmemo.domain.FoodTransitionEngine
import com.lornera.petmemo.domain.PetNutritionPlanner
import com.lornera.petmemo.ui.knowledge.ArticleSheet
import com.lornera.petmemo.ui.widget.NutritionDonutView
import com.lornera.petmemo.ui.widget.TabDecor
import com.lornera.petmemo.util.FeedPlanStore
import kotlinx.coroutines.launch

/**
 * 餐食 Tab 主页：毛孩切换、每日营养环、餐卡打卡、换粮进度与喂养指南。
 */
class FeedWorkbenchFragment : Fragment() {

    /**
     * One repository per fragment instance, used only by the coroutine that saveMealAndSync
     * launches after each saved meal.
     */
    private val syncRepository = MockFeedSyncRepository()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_feed_workbench, container, false)

    /**
     * Sets up only what does not depend on the selected pet; pet-dependent content is left to
     * refreshAll, which runs from onResume right after this.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecor.bind(
            root = view,
            screenBgRes = R.drawable.img_bg_home,
            promoBannerRes = R.drawable.img_tab_promo_home,
            promoTitleRes = R.string.feed_promo_title,
            promoSubtitleRes = R.string.feed_promo_subtitle,
        )

        // Called here, before onResume first runs refreshAll, so whatever it prepares in the store
        // is in place before the first read of pets and logs.
        FeedPlanStore.ensureStarterSeeded()

        // Both the plan and transition buttons pass the selected pet's id, or null when no pet is
        // selected.
        view.findViewById<View>(R.id.btn_adjust_plan).setOnClickListener {
            FeedPlanWizardActivity.start(requireContext(), FeedPlanStore.getSelectedPet()?.id)
        }
        view.findViewById<View>(R.id.card_bento_transition).setOnClickListener {
            FoodTransitionActivity.start(requireContext(), FeedPlanStore.getSelectedPet()?.id)
        }
        view.findViewById<View>(R.id.card_bento_lab).setOnClickListener {
            IngredientLabActivity.start(requireContext(), 0)
        }

        // Guides are bound once rather than in refreshAll, since the article list does not change
        // with the selected pet.
        bindGuides(view)
    }

    /**
     * Refreshing on resume makes changes saved in the plan wizard or transition screens, which are
     * started from this fragment, show up on return.
     */
    override fun onResume() {
        super.onResume()
        // view is null when onResume runs without a created view hierarchy, so the refresh is
        // skipped in that case.
        view?.let { refreshAll(it) }
    }

    /**
     * The main screen hides and shows tabs without pausing them, so a change made on another tab,
     * such as clearing the demo pets, is drawn here when this tab is shown again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) view?.let { refreshAll(it) }
    }

    /**
     * Reads the pet list and selection once and passes them down, so every section on screen is
     * drawn from the same snapshot of the store.
     */
    private fun refreshAll(root: View) {
        val pets = FeedPlanStore.getPets()
        val selected = FeedPlanStore.getSelectedPet()
        // The switcher is drawn before the null check so the add-pet chip is still shown when
        // there is no pet.
        renderPetSwitcher(root, pets, selected)

        if (selected == null) {
            renderEmptyHero(root)
            return
        }

        // The plan drives the donut, the hero texts and the per-meal targets; today's logs are
        // matched against it both for progress and for each slot card.
        val plan = PetNutritionPlanner.calcDailyPlan(selected)
        val logs = FeedPlanStore.getTodayMealLogs(selected.id)
        val progress = PetNutritionPlanner.todayProgress(plan, logs)

        // Each ratio is one part's kcal over the sum of dry, wet and treat kcal, with the sum
        // clamped to at least 1 to avoid dividing by zero. Example: dry 300, wet 60, treat 40
        // gives a sum of 400 and ratios 0.75, 0.15 and 0.10.
        root.findViewById<NutritionDonutView>(R.id.feed_donut_view).setNutritionData(
            merKcal = plan.merKcal,
            dryShare = plan.dryKcal / (plan.dryKcal + plan.wetKcal + plan.treatMaxKcal).coerceAtLeast(1).toFloat(),
            wetShare = plan.wetKcal / (plan.dryKcal + plan.wetKcal + plan.treatMaxKcal).coerceAtLeast(1).toFloat(),
            treatShare = plan.treatMaxKcal / (plan.dryKcal + plan.wetKcal + plan.treatMaxKcal).coerceAtLeast(1).toFloat(),
        )

        val stageLabel = LifeStage.fromName(selected.stage).label
        // Demo pets get a bracketed badge prefix in the hero title; other pets get none.
        val sampleTag = if (selected.isDemo) "[${getString(R.string.feed_sample_badge)}] " else ""
        root.findViewById<TextView>(R.id.tv_hero_pet_title).text =
            "$sampleTag${selected.name} · ${selected.weightKg}kg · $stageLabel"
        root.findViewById<TextView>(R.id.tv_hero_rer_mer).text =
            getString(R.string.feed_rer_mer_fmt, plan.rerKcal, plan.merKcal)
        root.findViewById<TextView>(R.id.tv_hero_today_progress).text =
            getString(R.string.feed_today_progress_fmt, progress.fedDryGrams, progress.targetDryGrams)
        root.findViewById<TextView>(R.id.tv_hero_water_cost).text =
            getString(R.string.feed_water_cost_fmt, plan.waterMl, plan.dailyCostYuan)
        root.findViewById<TextView>(R.id.tv_hero_donut_legend).text =
            getString(R.string.feed_donut_legend_fmt, plan.dryGrams, plan.wetGrams, plan.treatMaxKcal)

        renderMealSlots(root, selected, plan, logs)
        renderTransitionBento(root, selected)
        renderRecentTimeline(root, selected)
    }

    /**
     * Fills the hero with placeholder text and a fixed 0.7/0.2/0.1 donut at 0 kcal, and empties
     * the meal and timeline lists and the transition summary so a previously selected pet's rows
     * and plan do not linger.
     */
    private fun renderEmptyHero(root: View) {
        root.findViewById<NutritionDonutView>(R.id.feed_donut_view).setNutritionData(
            merKcal = 0, dryShare = 0.7f, wetShare = 0.2f, treatShare = 0.1f,
        )
        root.findViewById<TextView>(R.id.tv_hero_pet_title).text = "添加你的第一只毛孩"
        root.findViewById<TextView>(R.id.tv_hero_rer_mer).text = "点右上角「调配餐单」定制每日 RER/MER 方案"
        root.findViewById<TextView>(R.id.tv_hero_today_progress).text = "尚无今日喂食目标"
        root.findViewById<TextView>(R.id.tv_hero_water_cost).text = ""
        root.findViewById<TextView>(R.id.tv_hero_donut_legend).text = ""
        root.findViewById<LinearLayout>(R.id.ll_meal_slots).removeAllViews()
        root.findViewById<LinearLayout>(R.id.ll_recent_timeline).removeAllViews()
        root.findViewById<TextView>(R.id.tv_bento_transition_sub).setText(R.string.feed_bento_transition_empty)
    }

    private fun renderPetSwitcher(
        root: View,
        pets: List<FeedPetProfile>,
        selected: FeedPetProfile?,
    ) {
        val container = root.findViewById<LinearLayout>(R.id.ll_pet_switcher)
        // Cleared first because this runs on every refresh; without it the chips would pile up
        // each time.
        container.removeAllViews()
        val ctx = requireContext()
        pets.forEach { pet ->
            val active = pet.id == selected?.id
            val chip = TextView(ctx).apply {
                text = if (pet.isDemo) "${pet.name} · 示例" else pet.name
                textSize = 13f
                setPadding(dp(12), dp(7), dp(12), dp(7))
                setBackgroundResource(
                    if (active) R.drawable.bg_pill_tab_active else R.drawable.bg_pill_tab_inactive
                )
                setTextColor(
                    ContextCompat.getColor(ctx, if (active) R.color.white else R.color.text_primary)
                )
                paint.isFakeBoldText = active
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = dp(8) }
                // Selecting a chip stores the new id, then refreshAll rebuilds the whole screen,
                // including this switcher, so the highlight moves to the tapped chip.
                setOnClickListener {
                    FeedPlanStore.setSelectedPetId(pet.id)
                    refreshAll(root)
                }
            }
            container.addView(chip)
        }
        // The trailing add chip opens the wizard with a null id, unlike the plan button, which
        // passes the selected pet.
        val addChip = TextView(ctx).apply {
            text = getString(R.string.feed_add_pet_chip)
            textSize = 13f
            setPadding(dp(12), dp(7), dp(12), dp(7))
            setBackgroundResource(R.drawable.bg_warm_chip)
            setTextColor(ContextCompat.getColor(ctx, R.color.brand_primary_dark))
            paint.isFakeBoldText = true
            setOnClickListener {
                FeedPlanWizardActivity.start(ctx, null)
            }
        }
        container.addView(addChip)
    }

    /**
     * Builds one card per slot from slotsForMealsPerDay. A slot counts as done when today's logs
     * hold an entry whose slot equals the slot's name; find takes the first such entry if there
     * are several.
     */
    private fun renderMealSlots(
        root: View,
        pet: FeedPetProfile,
        plan: PetNutritionPlanner.DailyNutritionPlan,
        todayLogs: List<FeedMealLog>,
    ) {
        val container = root.findViewById<LinearLayout>(R.id.ll_meal_slots)
        container.removeAllViews()
        val ctx = requireContext()
        val slots = MealSlot.slotsForMealsPerDay(pet.mealsPerDay)
        slots.forEachIndexed { index, slot ->
            val log = todayLogs.find { it.slot == slot.name }
            val done = log != null
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(
                    if (done) R.drawable.bg_meal_card_done else R.drawable.bg_meal_card_todo
                )
                setPadding(dp(12), dp(12), dp(12), dp(12))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    // Only rows after the first get a top margin, so spacing sits between cards
                    // and not above the list.
                    if (index > 0) topMargin = dp(8)
                }
            }
            val info = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text column take all width left after the two
                // buttons.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val title = TextView(ctx).apply {
                text = "${slot.label}（${slot.defaultTime}）"
                textSize = 14f
                setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                paint.isFakeBoldText = true
            }
            val sub = TextView(ctx).apply {
                // A logged slot shows what was actually fed. Example: 45 g dry, 20 g wet and a
                // receipt id give "已喂干粮 45g + 湿粮 20g", then the appetite label, then the receipt
                // id. An unlogged slot shows the plan's per-meal grams, and the wet part is left
                // out when it is 0.
                text = if (log != null) {
                    val wet = if (log.wetGrams > 0) " + 湿粮 ${log.wetGrams}g" else ""
                    val appetite = AppetiteLevel.fromName(log.appetite).label
                    val receipt = if (!log.syncReceiptId.isNullOrBlank()) " · ${log.syncReceiptId}" else ""
                    "已喂干粮 ${log.actualGrams}g$wet · $appetite$receipt"
                } else {
                    val wet = if (plan.perMealWetGrams > 0) " + 湿粮 ${plan.perMealWetGrams}g" else ""
                    "计划干粮 ${plan.perMealDryGrams}g$wet"
                }
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                setPadding(0, dp(3), 0, 0)
            }
            info.addView(title)
            info.addView(sub)

            val adjustBtn = TextView(ctx).apply {
                text = getString(R.string.feed_meal_edit_btn)
                textSize = 12f
                setPadding(dp(10), dp(6), dp(10), dp(6))
                setBackgroundResource(R.drawable.bg_pill_tab_inactive)
                setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                setOnClickListener {
                    showMealAdjustSheet(root, pet, slot, plan, log)
                }
            }

            val checkBtn = TextView(ctx).apply {
                text = if (done) getString(R.string.feed_meal_done_badge, log.actualGrams)
                else getString(R.string.feed_meal_quick_check)
                textSize = 12f
                setPadding(dp(12), dp(6), dp(12), dp(6))
                setBackgroundResource(
                    if (done) R.drawable.bg_safety_safe else R.drawable.bg_pill_tab_active
                )
                setTextColor(
                    ContextCompat.getColor(ctx, if (done) R.color.safe_text else R.color.white)
                )
                paint.isFakeBoldText = true
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = dp(8) }
                // On a done slot the badge opens the edit sheet; on an open slot it logs a quick
                // check that uses the planned dry and wet grams as actual amounts, with GREAT
                // appetite and a fixed note.
                setOnClickListener {
                    if (done) {
                        showMealAdjustSheet(root, pet, slot, plan, log)
                    } else {
                        saveMealAndSync(
                            root = root,
                            pet = pet,
                            slot = slot,
                            plannedDryGrams = plan.perMealDryGrams,
                            actualDryGrams = plan.perMealDryGrams,
                            wetGrams = plan.perMealWetGrams,
                            appetite = AppetiteLevel.GREAT,
                            note = "按科学配餐标准完成打卡",
                        )
                    }
                }
            }

            row.addView(info)
            row.addView(adjustBtn)
            row.addView(checkBtn)
            container.addView(row)
        }
    }

    /**
     * Opens a bottom sheet prefilled from the existing log, or from the plan's per-meal grams when
     * the slot has no log, and saves through saveMealAndSync when the user confirms.
     */
    private fun showMealAdjustSheet(
        root: View,
        pet: FeedPetProfile,
        slot: MealSlot,
        plan: PetNutritionPlanner.DailyNutritionPlan,
        existing: FeedMealLog?,
    ) {
        val ctx = requireContext()
        val dialog = BottomSheetDialog(ctx)
        val sheet = layoutInflater.inflate(R.layout.sheet_feed_meal, null, false)
        dialog.setContentView(sheet)

        sheet.findViewById<TextView>(R.id.tv_sheet_title).text =
            "${pet.name} · ${slot.label}克重微调"
        val etDry = sheet.findViewById<EditText>(R.id.et_meal_dry_grams)
        val etWet = sheet.findViewById<EditText>(R.id.et_meal_wet_grams)
        val etNote = sheet.findViewById<EditText>(R.id.et_meal_note)
        etDry.setText((existing?.actualGrams ?: plan.perMealDryGrams).toString())
        etWet.setText((existing?.wetGrams ?: plan.perMealWetGrams).toString())
        etNote.setText(existing?.note.orEmpty())

        // The appetite choice is a local variable captured by the chip listeners and the save
        // handler, so the last chip tapped is the value that gets saved. It starts from the
        // existing log's appetite, or GREAT when there is none.
        var selectedAppetite = existing?.appetite
            ?.let { AppetiteLevel.fromName(it) } ?: AppetiteLevel.GREAT
        val chipGreat = sheet.findViewById<TextView>(R.id.chip_sheet_great)
        val chipNormal = sheet.findViewById<TextView>(R.id.chip_sheet_normal)
        val chipPicky = sheet.findViewById<TextView>(R.id.chip_sheet_picky)
        // Restyles all three chips on each call, so exactly one shows as active after any tap.
        fun renderAppetiteChips() {
            listOf(chipGreat to AppetiteLevel.GREAT, chipNormal to AppetiteLevel.NORMAL, chipPicky to AppetiteLevel.PICKY)
                .forEach { (view, level) ->
                    val active = selectedAppetite == level
                    view.setBackgroundResource(
                        if (active) R.drawable.bg_pill_tab_active else R.drawable.bg_pill_tab_inactive
                    )
                    view.setTextColor(
                        ContextCompat.getColor(ctx, if (active) R.color.white else R.color.text_secondary)
                    )
                    view.paint.isFakeBoldText = active
                }
        }
        renderAppetiteChips()
        chipGreat.setOnClickListener { selectedAppetite = AppetiteLevel.GREAT; renderAppetiteChips() }
        chipNormal.setOnClickListener { selectedAppetite = AppetiteLevel.NORMAL; renderAppetiteChips() }
        chipPicky.setOnClickListener { selectedAppetite = AppetiteLevel.PICKY; renderAppetiteChips() }

        sheet.findViewById<View>(R.id.btn_save_meal).setOnClickListener {
            // Dry grams must parse as an integer; blank or non-numeric input shows a toast and
            // keeps the sheet open. Parsed values are clamped to 1..2000, so "0" becomes 1 and
            // "5000" becomes 2000.
            val dry = etDry.text?.toString()?.trim()?.toIntOrNull()?.coerceIn(1, 2000)
            if (dry == null) {
                Toast.makeText(ctx, "请填写有效干粮克重", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Wet grams fall back to 0 when blank or unparseable and are clamped to 0..1500, so a
            // bad wet entry never blocks the save.
            val wet = etWet.text?.toString()?.trim()?.toIntOrNull()?.coerceIn(0, 1500) ?: 0
            val note = etNote.text?.toString().orEmpty().trim()
            dialog.dismiss()
            // The planned grams always come from the current plan, not from the existing log, so
            // an edited entry records today's target next to the new actual amount.
            saveMealAndSync(root, pet, slot, plan.perMealDryGrams, dry, wet, selectedAppetite, note)
        }
        dialog.show()
    }

    /**
     * Builds a log for today's key and this slot, then hands it to
     * FeedPlanStore.recordMealAndDeductPantry. The screen redraws right away, and again after the
     * sync call returns.
     */
    private fun saveMealAndSync(
        root: View,
        pet: FeedPetProfile,
        slot: MealSlot,
        plannedDryGrams: Int,
        actualDryGrams: Int,
        wetGrams: Int,
        appetite: AppetiteLevel,
        note: String,
    ) {
        val now = System.currentTimeMillis()
        // The constructor gets an empty first argument; the entry sent to sync is the one returned
        // by the store, not this local log.
        val log = FeedMealLog(
            "",
            pet.id,
            FeedPlanStore.todayKey(),
            slot.name,
            plannedDryGrams,
            actualDryGrams,
            wetGrams,
            appetite.name,
            note,
            now,
        )
        // Only the first component of the store's result is kept; its id is what the sync call
        // receives.
        val (saved) = FeedPlanStore.recordMealAndDeductPantry(log)
        Toast.makeText(
            requireContext(),
            getString(R.string.feed_meal_checked_toast, slot.label, actualDryGrams),
            Toast.LENGTH_SHORT,
        ).show()
        // Redrawing before the sync makes the checked card appear at once, without waiting for the
        // coroutine.
        refreshAll(root)
        // Launched on the view lifecycle scope, so the coroutine is cancelled if the view is
        // destroyed. After the sync, the isAdded and view checks keep the second redraw from
        // touching a fragment that has been detached. That second redraw lets a receipt id set
        // during sync reach the cards and timeline.
        viewLifecycleOwner.lifecycleScope.launch {
            syncRepository.syncMealLog(saved.id)
            if (isAdded) view?.let { refreshAll(it) }
        }
    }

    /**
     * Shows the empty text when the pet has no transition plan. Otherwise it picks today's row
     * from the built schedule.
     */
    private fun renderTransitionBento(root: View, pet: FeedPetProfile) {
        val sub = root.findViewById<TextView>(R.id.tv_bento_transition_sub)
        val transition = FeedPlanStore.getTransitionPlan(pet.id)
        if (transition == null) {
            sub.setText(R.string.feed_bento_transition_empty)
            return
        }
        val schedule = FoodTransitionEngine.buildSchedule(transition)
        // currentDayIndex is 1-based, so day 3 reads schedule[2]. An index of 0 or one past the
        // schedule's end falls back to the first day.
        val today = schedule.getOrNull(transition.currentDayIndex - 1) ?: schedule.first()
        sub.text = "第 ${today.dayIndex}/${transition.totalDays} 天 · 旧${today.oldGrams}g / 新${today.newGrams}g（${today.newRatioPct}%）"
    }

    /**
     * Rebuilds the timeline from the store's recent logs for this pet. With no logs, a single
     * placeholder line is shown instead of cards.
     */
    private fun renderRecentTimeline(root: View, pet: FeedPetProfile) {
        val container = root.findViewById<LinearLayout>(R.id.ll_recent_timeline)
        container.removeAllViews()
        val ctx = requireContext()
        val logs = FeedPlanStore.getRecentMealLogs(pet.id, 3)
        if (logs.isEmpty()) {
            container.addView(
                TextView(ctx).apply {
                    text = getString(R.string.feed_timeline_empty)
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                    setPadding(0, dp(4), 0, dp(4))
                }
            )
            return
        }
        // Each card has a bold summary line and a smaller line with the note, if any, followed by
        // the receipt id or a pending label when no receipt id is set.
        logs.take(6).forEachIndexed { index, log ->
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_meal_card_todo)
                setPadding(dp(10), dp(10), dp(10), dp(10))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { if (index > 0) topMargin = dp(8) }
            }
            val slotLabel = MealSlot.fromName(log.slot).label
            val appetiteLabel = AppetiteLevel.fromName(log.appetite).label
            val wetPart = if (log.wetGrams > 0) " + 湿粮 ${log.wetGrams}g" else ""
            val title = TextView(ctx).apply {
                text = "${log.dayKey} · $slotLabel · 干粮 ${log.actualGrams}g$wetPart · $appetiteLabel"
                textSize = 13f
                setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                paint.isFakeBoldText = true
            }
            val receipt = TextView(ctx).apply {
                text = buildString {
                    // Blank or null notes are skipped, so the line never starts with a stray
                    // separator.
                    if (!log.note.isNullOrBlank()) append("${log.note} · ")
                    append(
                        if (!log.syncReceiptId.isNullOrBlank()) "回执 ${log.syncReceiptId}"
                        else "待生成回执"
                    )
                }
                textSize = 11f
                setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                setPadding(0, dp(3), 0, 0)
            }
            row.addView(title)
            row.addView(receipt)
            container.addView(row)
        }
    }

    /**
     * Takes the first three local articles and builds a tappable card for each. A tap opens the
     * article in ArticleSheet through the parent fragment manager.
     */
    private fun bindGuides(root: View) {
        val container = root.findViewById<LinearLayout>(R.id.ll_guide_list)
        container.removeAllViews()
        val ctx = requireContext()
        val articles = LocalKnowledge.getArticles().take(3)
        articles.forEachIndexed { index, article ->
            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_meal_card_todo)
                setPadding(dp(10), dp(10), dp(10), dp(10))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { if (index > 0) topMargin = dp(8) }
                setOnClickListener {
                    ArticleSheet.show(parentFragmentManager, article)
                }
            }
            card.addView(
                TextView(ctx).apply {
                    text = "${article.title}（约 ${article.readingMinutes} 分钟）"
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(ctx, R.color.brand_primary_dark))
                    paint.isFakeBoldText = true
                }
            )
            card.addView(
                TextView(ctx).apply {
                    text = article.summary
                    textSize = 12f
                    // The summary is capped at two lines so long summaries keep the cards a
                    // uniform height.
                    maxLines = 2
                    setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                    setPadding(0, dp(3), 0, 0)
                }
            )
            container.addView(card)
        }
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating; for example, 12
     * dp at density 2.75 gives 33 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
