/*
 * Runs a three-step wizard that collects a pet's profile, life stage, meal count, wet-food share
 * and food prices, showing a live daily nutrition preview and saving the result through
 * FeedPlanStore. onCreate binds the views, fills them from an existing pet or from defaults, and
 * only then attaches listeners, so the initial setText and progress calls raise no callbacks.
 * Chip, card, seek bar and text listeners write the selection fields, and every change ends in
 * refreshPreview. That method rebuilds a draft profile from those fields and the inputs, runs
 * PetNutritionPlanner.calcDailyPlan on it, and redraws the donut and texts. The Save action on the
 * last step validates step 1 again, stores the same kind of draft and closes the screen.
 */
package com.lornera.petmemo.ui.feed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R
import com.lornera.petmemo.data.FeedPetProfile
import com.lornera.petmemo.data.FeedSpecies
import com.lornera.petmemo.data.LifeStage
import com.lornera.petmemo.domain.PetNutritionPlanner
import com.lornera.petmemo.ui.widget.NutritionDonutView
import com.lornera.petmemo.util.FeedPlanStore
import com.lornera.petmemo.util.SystemBars
import java.util.UUID

/**
 * 喂食方案 3 步向导。
 */
class FeedPlanWizardActivity : AppCompatActivity() {

    /**
     * Stored profile being edited, or null when creating; its id and linkedInventoryId are copied
     * into every draft, so a saved edit keeps the same id.
     */
    private var editingPet: FeedPetProfile? = null
    private var selectedSpecies = FeedSpecies.CAT
    private var selectedStage = LifeStage.ADULT_NEUTERED
    /**
     * Kept within 2..4 to match the three meal chips; loadInitialPet clamps stored values, so a
     * stored 6 becomes 4.
     */
    private var selectedMeals = 3
    /**
     * Wet food share in percent; a stored value is clamped to 0..60 on load, while the seek bar
     * writes its progress here unchanged.
     */
    private var wetRatioPct = 25
    /**
     * Step index 0, 1 or 2; it picks the visible container and pill and decides whether Next
     * advances or saves.
     */
    private var currentStep = 0

    private lateinit var pillStep1: TextView
    private lateinit var pillStep2: TextView
    private lateinit var pillStep3: TextView
    private lateinit var step1Container: View
    private lateinit var step2Container: View
    private lateinit var step3Container: View
    private lateinit var btnPrev: TextView
    private lateinit var btnNext: TextView
    private lateinit var donutView: NutritionDonutView
    private lateinit var tvPreviewHeader: TextView
    private lateinit var tvPreviewRerMer: TextView
    private lateinit var tvPreviewGrams: TextView
    private lateinit var tvPreviewWaterCost: TextView
    private lateinit var etName: EditText
    private lateinit var etBreed: EditText
    private lateinit var etWeight: EditText
    private lateinit var etAge: EditText
    private lateinit var chipCat: TextView
    private lateinit var chipDog: TextView
    private lateinit var llStageOptions: LinearLayout
    private lateinit var sbWetRatio: SeekBar
    private lateinit var tvWetRatioValue: TextView
    private lateinit var chipMeals2: TextView
    private lateinit var chipMeals3: TextView
    private lateinit var chipMeals4: TextView
    private lateinit var etDryKcal: EditText
    private lateinit var etWetKcal: EditText
    private lateinit var etDryPrice: EditText
    private lateinit var etWetPrice: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window draws behind the system bars; the two insets
        // calls then pad the toolbar at the top and the bottom bar at the bottom.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_plan_wizard)
        SystemBars.applySystemBarInsets(findViewById(R.id.wizard_toolbar), top = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.wizard_bottom_bar), bottom = true)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        // Order matters: views must be bound before loadInitialPet writes into them, and listeners
        // are wired afterwards so that loading fires no watcher or seek bar callback.
        bindViews()
        loadInitialPet()
        wireControls()
        renderStageCards()
        renderStep()
        // The watchers were not active during loading, so the first preview has to be drawn by an
        // explicit call.
        refreshPreview()
    }

    private fun bindViews() {
        pillStep1 = findViewById(R.id.pill_step_1)
        pillStep2 = findViewById(R.id.pill_step_2)
        pillStep3 = findViewById(R.id.pill_step_3)
        step1Container = findViewById(R.id.step_1_container)
        step2Container = findViewById(R.id.step_2_container)
        step3Container = findViewById(R.id.step_3_container)
        btnPrev = findViewById(R.id.btn_prev)
        btnNext = findViewById(R.id.btn_next)
        donutView = findViewById(R.id.wizard_donut)
        tvPreviewHeader = findViewById(R.id.tv_preview_header)
        tvPreviewRerMer = findViewById(R.id.tv_preview_rer_mer)
        tvPreviewGrams = findViewById(R.id.tv_preview_grams)
        tvPreviewWaterCost = findViewById(R.id.tv_preview_water_cost)
        etName = findViewById(R.id.et_pet_name)
        etBreed = findViewById(R.id.et_pet_breed)
        etWeight = findViewById(R.id.et_pet_weight)
        etAge = findViewById(R.id.et_pet_age)
        chipCat = findViewById(R.id.chip_species_cat)
        chipDog = findViewById(R.id.chip_species_dog)
        llStageOptions = findViewById(R.id.ll_stage_options)
        sbWetRatio = findViewById(R.id.sb_wet_ratio)
        tvWetRatioValue = findViewById(R.id.tv_wet_ratio_value)
        chipMeals2 = findViewById(R.id.chip_meals_2)
        chipMeals3 = findViewById(R.id.chip_meals_3)
        chipMeals4 = findViewById(R.id.chip_meals_4)
        etDryKcal = findViewById(R.id.et_dry_kcal)
        etWetKcal = findViewById(R.id.et_wet_kcal)
        etDryPrice = findViewById(R.id.et_dry_price)
        etWetPrice = findViewById(R.id.et_wet_price)
    }

    private fun loadInitialPet() {
        // A missing extra becomes an empty string, so a missing or blank id and an id with no
        // matching pet all leave editingPet null and the screen in create mode.
        val petId = intent.getStringExtra(EXTRA_PET_ID).orEmpty()
        editingPet = if (petId.isNotBlank()) {
            FeedPlanStore.getPets().firstOrNull { it.id == petId }
        } else {
            null
        }
        editingPet?.let { pet ->
            selectedSpecies = FeedSpecies.fromName(pet.species)
            selectedStage = LifeStage.fromName(pet.stage)
            selectedMeals = pet.mealsPerDay.coerceIn(2, 4)
            wetRatioPct = pet.wetRatioPercent.coerceIn(0, 60)
            etName.setText(pet.name)
            etBreed.setText(pet.breed)
            etWeight.setText(pet.weightKg.toString())
            etAge.setText(pet.ageMonths.toString())
            etDryKcal.setText(pet.dryKcalPer100g.toString())
            etWetKcal.setText(pet.wetKcalPer100g.toString())
            etDryPrice.setText(pet.dryPricePerKg.toString())
            etWetPrice.setText(pet.wetPricePer100g.toString())
        } ?: run {
            // New-pet defaults match the fallbacks in buildDraftProfile; name and breed stay
            // empty, so the name check in validateStep1 still applies.
            etWeight.setText("4.5")
            etAge.setText("18")
            etDryKcal.setText("380")
            etWetKcal.setText("95")
            etDryPrice.setText("90")
            etWetPrice.setText("10")
        }
        // Set before the listener exists, so the label is updated by hand here instead of through
        // onProgressChanged.
        sbWetRatio.progress = wetRatioPct
        tvWetRatioValue.text = "${wetRatioPct}%"
        updateSpeciesChips()
        updateMealChips()
    }

    private fun wireControls() {
        // One watcher is shared by six fields; breed and age are not among them, so their text is
        // only read the next time some other change triggers a refresh.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                refreshPreview()
            }
        }
        listOf(etName, etWeight, etDryKcal, etWetKcal, etDryPrice, etWetPrice).forEach {
            it.addTextChangedListener(watcher)
        }

        // The stage cards are rebuilt on a species change because each card title shows the energy
        // factor for the selected species.
        chipCat.setOnClickListener {
            selectedSpecies = FeedSpecies.CAT
            updateSpeciesChips()
            renderStageCards()
            refreshPreview()
        }
        chipDog.setOnClickListener {
            selectedSpecies = FeedSpecies.DOG
            updateSpeciesChips()
            renderStageCards()
            refreshPreview()
        }

        sbWetRatio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser is ignored, so a change made in code refreshes the preview too.
                wetRatioPct = progress
                tvWetRatioValue.text = "${wetRatioPct}%"
                refreshPreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
        })

        chipMeals2.setOnClickListener {
            selectedMeals = 2
            updateMealChips()
            refreshPreview()
        }
        chipMeals3.setOnClickListener {
            selectedMeals = 3
            updateMealChips()
            refreshPreview()
        }
        chipMeals4.setOnClickListener {
            selectedMeals = 4
            updateMealChips()
            refreshPreview()
        }

        // The pills jump straight to a step without running validateStep1; saveAndFinish checks it
        // again for that reason.
        pillStep1.setOnClickListener { currentStep = 0; renderStep() }
        pillStep2.setOnClickListener { currentStep = 1; renderStep() }
        pillStep3.setOnClickListener { currentStep = 2; renderStep() }

        btnPrev.setOnClickListener {
            if (currentStep > 0) {
                currentStep--
                renderStep()
            }
        }
        // On steps 0 and 1 this advances, validating only when leaving step 0; on step 2 the same
        // button saves.
        btnNext.setOnClickListener {
            if (currentStep < 2) {
                if (currentStep == 0 && !validateStep1()) return@setOnClickListener
                currentStep++
                renderStep()
            } else {
                saveAndFinish()
            }
        }
    }

    /**
     * Needs a non-blank trimmed name and a weight that parses as a number above zero; for example
     * " 3.2 " passes and "0" or "abc" fails. On failure it shows a toast and returns false.
     */
    private fun validateStep1(): Boolean {
        val name = etName.text?.toString()?.trim().orEmpty()
        val weight = etWeight.text?.toString()?.trim()?.toDoubleOrNull()
        if (name.isEmpty() || weight == null || weight <= 0.0) {
            Toast.makeText(this, R.string.wizard_error_input, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun updateSpeciesChips() {
        styleChip(chipCat, selectedSpecies == FeedSpecies.CAT)
        styleChip(chipDog, selectedSpecies == FeedSpecies.DOG)
    }

    private fun updateMealChips() {
        styleChip(chipMeals2, selectedMeals == 2)
        styleChip(chipMeals3, selectedMeals == 3)
        styleChip(chipMeals4, selectedMeals == 4)
    }

    /**
     * Shared by the species chips, the meal chips and the step pills; the active look is a
     * different background, white text and fake-bold paint.
     */
    private fun styleChip(view: TextView, active: Boolean) {
        view.setBackgroundResource(
            if (active) R.drawable.bg_pill_tab_active else R.drawable.bg_pill_tab_inactive
        )
        view.setTextColor(
            ContextCompat.getColor(
                this,
                if (active) R.color.white else R.color.text_secondary
            )
        )
        view.paint.isFakeBoldText = active
    }

    /**
     * Rebuilds every stage card from LifeStage.ALL on each call, clearing the container first so
     * cards are not duplicated. At a density of 2.0, the padding is 24 px and the gap between
     * cards 16 px.
     */
    private fun renderStageCards() {
        llStageOptions.removeAllViews()
        val padding = (12 * resources.displayMetrics.density).toInt()
        val margin = (8 * resources.displayMetrics.density).toInt()

        LifeStage.ALL.forEachIndexed { index, stage ->
            val active = stage == selectedStage
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(
                    if (active) R.drawable.bg_meal_card_done else R.drawable.bg_meal_card_todo
                )
                setPadding(padding, padding, padding, padding)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Only cards after the first get a top margin, so the list starts flush.
                    if (index > 0) topMargin = margin
                }
                // A click rebuilds the whole list, including this card, so that only the new stage
                // looks active.
                setOnClickListener {
                    selectedStage = stage
                    renderStageCards()
                    refreshPreview()
                }
            }

            val title = TextView(this).apply {
                // The factor depends on selectedSpecies, so the title changes when the species
                // chip changes.
                text = "${stage.label} · 能量系数 ${stage.factorFor(selectedSpecies)}×"
                textSize = 14f
                setTextColor(
                    ContextCompat.getColor(
                        context,
                        if (active) R.color.brand_primary_dark else R.color.text_primary
                    )
                )
                paint.isFakeBoldText = active
            }
            val hint = TextView(this).apply {
                text = stageHint(stage)
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                setPadding(0, (3 * resources.displayMetrics.density).toInt(), 0, 0)
            }
            card.addView(title)
            card.addView(hint)
            llStageOptions.addView(card)
        }
    }

    /**
     * Gives one fixed descriptive sentence for each of the five stages shown on the cards.
     */
    private fun stageHint(stage: LifeStage): String = when (stage) {
        LifeStage.KITTEN_PUPPY -> "快速长身体阶段，需高蛋白与更高热量密度，建议每日 3~4 餐。"
        LifeStage.ADULT_NEUTERED -> "代谢率较未绝育略低，精准控克重可有效预防发胖与泌尿风险。"
        LifeStage.ADULT_INTACT -> "活动量与基础代谢较高，均衡配比干湿粮维持肌肉与毛发亮泽。"
        LifeStage.WEIGHT_LOSS -> "按温和热量缺口循序减重，严控零食热量不超过每日 8%。"
        LifeStage.SENIOR -> "适当提高湿粮占比补水护肾，少量多餐减轻肠胃负担。"
    }

    /**
     * Shows one container and highlights the matching pill; Prev is hidden on step 0 and Next
     * reads as save on step 2.
     */
    private fun renderStep() {
        step1Container.visibility = if (currentStep == 0) View.VISIBLE else View.GONE
        step2Container.visibility = if (currentStep == 1) View.VISIBLE else View.GONE
        step3Container.visibility = if (currentStep == 2) View.VISIBLE else View.GONE

        styleChip(pillStep1, currentStep == 0)
        styleChip(pillStep2, currentStep == 1)
        styleChip(pillStep3, currentStep == 2)

        btnPrev.visibility = if (currentStep == 0) View.GONE else View.VISIBLE
        btnNext.setText(if (currentStep < 2) R.string.wizard_next else R.string.wizard_save)
    }

    private fun buildDraftProfile(): FeedPetProfile {
        // Fallbacks and clamps let a preview be drawn from any input, so the header can show the
        // default name even though validation would reject a blank name.
        val name = etName.text?.toString()?.trim().orEmpty().ifEmpty { "我的毛孩" }
        val breed = etBreed.text?.toString()?.trim().orEmpty().ifEmpty { selectedSpecies.label }
        // Parsed values are clamped and unparseable ones replaced: weight "120" becomes 90.0,
        // "abc" becomes 4.5, and age "0" becomes 1.
        val weight = etWeight.text?.toString()?.trim()?.toDoubleOrNull()?.coerceIn(0.4, 90.0) ?: 4.5
        val age = etAge.text?.toString()?.trim()?.toIntOrNull()?.coerceIn(1, 240) ?: 18
        val dryKcal = etDryKcal.text?.toString()?.trim()?.toIntOrNull()?.coerceIn(220, 520) ?: 380
        val wetKcal = etWetKcal.text?.toString()?.trim()?.toIntOrNull()?.coerceIn(50, 220) ?: 95
        // Prices have only a lower bound, so "5" becomes 10.0 while very large values pass
        // through.
        val dryPrice = etDryPrice.text?.toString()?.trim()?.toDoubleOrNull()?.coerceAtLeast(10.0) ?: 90.0
        val wetPrice = etWetPrice.text?.toString()?.trim()?.toDoubleOrNull()?.coerceAtLeast(1.0) ?: 10.0

        // A new pet gets "pet_" plus the first 8 characters of a random UUID. Because this runs on
        // every refresh, the id only becomes fixed once the profile is saved.
        return FeedPetProfile(
            id = editingPet?.id ?: "pet_${UUID.randomUUID().toString().take(8)}",
            name = name,
            species = selectedSpecies.name,
            breed = breed,
            weightKg = weight,
            ageMonths = age,
            stage = selectedStage.name,
            mealsPerDay = selectedMeals,
            dryKcalPer100g = dryKcal,
            wetRatioPercent = wetRatioPct,
            wetKcalPer100g = wetKcal,
            dryPricePerKg = dryPrice,
            wetPricePer100g = wetPrice,
            linkedInventoryId = editingPet?.linkedInventoryId.orEmpty(),
            autoDeducted = false
        )
    }

    private fun refreshPreview() {
        val draft = buildDraftProfile()
        val plan = PetNutritionPlanner.calcDailyPlan(draft)
        // The treat allowance counts in the total so the three ratios add up to one; for example
        // dry 200, wet 60 and treat 20 give 280 and ratios of about 0.714, 0.214 and 0.071. The
        // floor of 1 prevents division by zero when all three are 0.
        val total = (plan.dryKcal + plan.wetKcal + plan.treatMaxKcal).coerceAtLeast(1).toFloat()
        donutView.setNutritionData(
            merKcal = plan.merKcal,
            dryShare = plan.dryKcal / total,
            wetShare = plan.wetKcal / total,
            treatShare = plan.treatMaxKcal / total
        )
        tvPreviewHeader.text = "${draft.name} · ${selectedStage.label}"
        tvPreviewRerMer.text = getString(
            R.string.feed_rer_mer_fmt,
            plan.rerKcal,
            plan.merKcal
        )
        // Meals come from the draft, which always equals selectedMeals.
        tvPreviewGrams.text =
            "每日干粮 ${plan.dryGrams}g · 湿粮 ${plan.wetGrams}g（分 ${draft.mealsPerDay} 餐）"
        tvPreviewWaterCost.text = getString(
            R.string.feed_water_cost_fmt,
            plan.waterMl,
            plan.dailyCostYuan
        )
    }

    private fun saveAndFinish() {
        // Checked again because the pills can reach step 2 without passing step 1; on failure the
        // user is sent back to step 0.
        if (!validateStep1()) {
            currentStep = 0
            renderStep()
            return
        }
        // A fresh draft is built so the latest inputs are saved, and the toast uses the name of
        // the profile that savePet returns.
        val saved = FeedPlanStore.savePet(buildDraftProfile())
        Toast.makeText(
            this,
            getString(R.string.wizard_saved_toast, saved.name),
            Toast.LENGTH_SHORT
        ).show()
        finish()
    }

    companion object {
        private const val EXTRA_PET_ID = "extra_pet_id"

        /**
         * Without a usable id the extra is omitted, and the wizard opens in create mode.
         */
        fun start(context: Context, petId: String? = null) {
            context.startActivity(
                Intent(context, FeedPlanWizardActivity::class.java).apply {
                    if (!petId.isNullOrBlank()) putExtra(EXTRA_PET_ID, petId)
                }
            )
        }
    }
}
