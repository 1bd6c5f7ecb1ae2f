/*
 * Shows two switchable panels: an ingredient list that can be searched and filtered by safety
 * level, and a side-by-side comparison of two foods from their nutrient and price inputs. onCreate
 * binds every view, fills the comparison fields with sample values and attaches listeners. It then
 * picks the starting panel from the launch intent and renders both panels once. The search text
 * and the selected safety filter are state read on every list refresh, and the list is rebuilt
 * from IngredientLabEngine.search each time. The comparison reads all fourteen fields and writes
 * the summary from IngredientLabEngine.compareTwoFoods into four text views.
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
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R
import com.lornera.petmemo.data.DryMatterInput
import com.lornera.petmemo.data.IngredientSafety
import com.lornera.petmemo.domain.IngredientLabEngine
import com.lornera.petmemo.util.SystemBars

class IngredientLabActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_SEGMENT = "extra_segment"

        /**
         * Puts the wanted panel index into the intent; onCreate clamps it, so an out-of-range
         * value such as 5 opens panel 1 and -2 opens panel 0.
         */
        fun start(context: Context, initialSegment: Int = 0) {
            val intent = Intent(context, IngredientLabActivity::class.java)
            intent.putExtra(EXTRA_SEGMENT, initialSegment)
            context.startActivity(intent)
        }
    }

    private lateinit var segIngredient: TextView
    private lateinit var segDmPk: TextView
    private lateinit var panelIngredient: View
    private lateinit var panelDmPk: View

    private lateinit var etSearch: EditText
    private lateinit var filterAll: TextView
    private lateinit var filterSafe: TextView
    private lateinit var filterCaution: TextView
    private lateinit var filterDanger: TextView
    private lateinit var tvIngredientCount: TextView
    private lateinit var llIngredientList: LinearLayout

    private lateinit var etAName: EditText
    private lateinit var etAProtein: EditText
    private lateinit var etAFat: EditText
    private lateinit var etAMoisture: EditText
    private lateinit var etAAsh: EditText
    private lateinit var etAFiber: EditText
    private lateinit var etAPrice: EditText
    private lateinit var etBName: EditText
    private lateinit var etBProtein: EditText
    private lateinit var etBFat: EditText
    private lateinit var etBMoisture: EditText
    private lateinit var etBAsh: EditText
    private lateinit var etBFiber: EditText
    private lateinit var etBPrice: EditText

    private lateinit var tvPkWinner: TextView
    private lateinit var tvPkHighlight: TextView
    private lateinit var tvPkDetailA: TextView
    private lateinit var tvPkDetailB: TextView

    /**
     * Only 0 (ingredient list) and 1 (comparison) are ever stored, by the segment listeners and
     * the clamp in onCreate.
     */
    private var activeSegment: Int = 0
    /**
     * Null stands for the "all" chip and is passed to search unchanged; otherwise it holds the one
     * safety level to filter by.
     */
    private var safetyFilter: IngredientSafety? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ingredient_lab)
        SystemBars.applySystemBarInsets(findViewById(R.id.lab_toolbar), top = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.lab_scroll), bottom = true)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        // bindViews has to run before any other step, since every later method touches the
        // lateinit fields and would throw if they were still unset.
        bindViews()
        seedDefaultPkInputs()
        wireControls()
        // A missing extra reads as 0, so a plain launch opens the ingredient panel.
        activeSegment = intent.getIntExtra(EXTRA_SEGMENT, 0).coerceIn(0, 1)
        renderSegment()
        renderIngredientList()
        // Computes once at startup so the result views already show the seeded pair before the
        // button is pressed.
        runDryMatterPk()
    }

    private fun bindViews() {
        segIngredient = findViewById(R.id.seg_ingredient)
        segDmPk = findViewById(R.id.seg_dm_pk)
        panelIngredient = findViewById(R.id.panel_ingredient)
        panelDmPk = findViewById(R.id.panel_dm_pk)

        etSearch = findViewById(R.id.et_search)
        filterAll = findViewById(R.id.filter_all)
        filterSafe = findViewById(R.id.filter_safe)
        filterCaution = findViewById(R.id.filter_caution)
        filterDanger = findViewById(R.id.filter_danger)
        tvIngredientCount = findViewById(R.id.tv_ingredient_count)
        llIngredientList = findViewById(R.id.ll_ingredient_list)

        etAName = findViewById(R.id.et_a_name)
        etAProtein = findViewById(R.id.et_a_protein)
        etAFat = findViewById(R.id.et_a_fat)
        etAMoisture = findViewById(R.id.et_a_moisture)
        etAAsh = findViewById(R.id.et_a_ash)
        etAFiber = findViewById(R.id.et_a_fiber)
        etAPrice = findViewById(R.id.et_a_price)
        etBName = findViewById(R.id.et_b_name)
        etBProtein = findViewById(R.id.et_b_protein)
        etBFat = findViewById(R.id.et_b_fat)
        etBMoisture = findViewById(R.id.et_b_moisture)
        etBAsh = findViewById(R.id.et_b_ash)
        etBFiber = findViewById(R.id.et_b_fiber)
        etBPrice = findViewById(R.id.et_b_price)

        tvPkWinner = findViewById(R.id.tv_pk_winner)
        tvPkHighlight = findViewById(R.id.tv_pk_highlight)
        tvPkDetailA = findViewById(R.id.tv_pk_detail_a)
        tvPkDetailB = findViewById(R.id.tv_pk_detail_b)
    }

    /**
     * These seeds differ in places from the fallbacks in runDryMatterPk (B ash 9.5 here, 9.0
     * there), so clearing a field changes the result.
     */
    private fun seedDefaultPkInputs() {
        etAName.setText("全价烘焙鲜肉粮 A")
        etAProtein.setText("42")
        etAFat.setText("18")
        etAMoisture.setText("10")
        etAAsh.setText("8")
        etAFiber.setText("3")
        etAPrice.setText("92")
        etBName.setText("经典膨化全价粮 B")
        etBProtein.setText("30")
        etBFat.setText("14")
        etBMoisture.setText("10")
        etBAsh.setText("9.5")
        etBFiber.setText("4")
        etBPrice.setText("62")
    }

    private fun wireControls() {
        segIngredient.setOnClickListener {
            activeSegment = 0
            renderSegment()
        }
        segDmPk.setOnClickListener {
            activeSegment = 1
            renderSegment()
        }

        // Only afterTextChanged does work: each edit, including a deletion, rebuilds the whole
        // list with the current filter.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                renderIngredientList()
            }
        })

        // Each filter chip only stores its level and re-renders; renderIngredientList restyles all
        // four chips, so exactly one looks selected.
        filterAll.setOnClickListener {
            safetyFilter = null
            renderIngredientList()
        }
        filterSafe.setOnClickListener {
            safetyFilter = IngredientSafety.SAFE
            renderIngredientList()
        }
        filterCaution.setOnClickListener {
            safetyFilter = IngredientSafety.CAUTION
            renderIngredientList()
        }
        filterDanger.setOnClickListener {
            safetyFilter = IngredientSafety.DANGER
            renderIngredientList()
        }

        // The comparison is recomputed only here and in onCreate; editing the fields alone does
        // not update the result.
        findViewById<View>(R.id.btn_run_pk).setOnClickListener { runDryMatterPk() }
    }

    private fun renderSegment() {
        // Both panels and both chips derive from activeSegment alone, so exactly one panel is
        // visible at a time.
        panelIngredient.visibility = if (activeSegment == 0) View.VISIBLE else View.GONE
        panelDmPk.visibility = if (activeSegment == 1) View.VISIBLE else View.GONE
        styleChip(segIngredient, activeSegment == 0)
        styleChip(segDmPk, activeSegment == 1)
    }

    private fun renderIngredientList() {
        // Chip styles are refreshed on every render instead of in the click handlers, keeping them
        // in step with safetyFilter.
        styleChip(filterAll, safetyFilter == null)
        styleChip(filterSafe, safetyFilter == IngredientSafety.SAFE)
        styleChip(filterCaution, safetyFilter == IngredientSafety.CAUTION)
        styleChip(filterDanger, safetyFilter == IngredientSafety.DANGER)

        // A null Editable becomes an empty keyword, which is passed to search together with the
        // current filter.
        val keyword = etSearch.text?.toString().orEmpty()
        val list = IngredientLabEngine.search(keyword, safetyFilter)
        tvIngredientCount.text = "共匹配 ${list.size} 种常见食材（离线内置 32 种安全库）"

        // Old cards are removed first; without this each keystroke would append another copy of
        // the results.
        llIngredientList.removeAllViews()
        // Converts dp to pixels and truncates; at density 1.5, 12 dp gives 18 px and 8 dp gives 12
        // px.
        val padH = (12 * resources.displayMetrics.density).toInt()
        val padV = (8 * resources.displayMetrics.density).toInt()

        list.forEachIndexed { index, item ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_feed_card_elevated)
                setPadding(padH, padH, padH, padH)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    // Only cards after the first get a top margin, giving gaps between cards but
                    // none above the first.
                    if (index > 0) topMargin = padV
                }
            }

            val titleRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
            val title = TextView(this).apply {
                // Zero width with weight 1 lets the title take the width left over, so the two
                // badges keep their natural size at the row's end.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                text = "${item.name} · ${item.category}"
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                paint.isFakeBoldText = true
            }
            val catBadge = makeSafetyBadge("猫:${item.catSafety.label}", item.catSafety)
            val dogBadge = makeSafetyBadge("犬:${item.dogSafety.label}", item.dogSafety)
            // A new params object is built per card and set only on the dog badge, so the margin
            // separates it from the cat badge.
            dogBadge.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = (6 * resources.displayMetrics.density).toInt() }
            titleRow.addView(title)
            titleRow.addView(catBadge)
            titleRow.addView(dogBadge)

            val tip = TextView(this).apply {
                text = "投喂建议：${item.portionTip}"
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.brand_primary_dark))
                setPadding(0, (5 * resources.displayMetrics.density).toInt(), 0, 0)
            }
            val detail = TextView(this).apply {
                text = item.detail
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                setPadding(0, (3 * resources.displayMetrics.density).toInt(), 0, 0)
            }

            card.addView(titleRow)
            card.addView(tip)
            card.addView(detail)
            llIngredientList.addView(card)
        }
    }

    /**
     * Maps each safety level to a background drawable and text colour; both when expressions have
     * no else, so a new IngredientSafety value would stop this compiling until it is handled.
     */
    private fun makeSafetyBadge(label: String, safety: IngredientSafety): TextView {
        val bg = when (safety) {
            IngredientSafety.SAFE -> R.drawable.bg_safety_safe
            IngredientSafety.CAUTION -> R.drawable.bg_safety_caution
            IngredientSafety.DANGER -> R.drawable.bg_safety_danger
        }
        val fg = when (safety) {
            IngredientSafety.SAFE -> R.color.safe_text
            IngredientSafety.CAUTION -> R.color.caution_text
            IngredientSafety.DANGER -> R.color.danger_text
        }
        // Same dp-to-pixel rounding as the cards: 8 dp and 3 dp scaled by density and truncated.
        val padH = (8 * resources.displayMetrics.density).toInt()
        val padV = (3 * resources.displayMetrics.density).toInt()
        return TextView(this).apply {
            text = label
            textSize = 11f
            setBackgroundResource(bg)
            setTextColor(ContextCompat.getColor(context, fg))
            setPadding(padH, padV, padH, padV)
            paint.isFakeBoldText = true
        }
    }

    private fun runDryMatterPk() {
        val foodA = DryMatterInput(
            brandName = etAName.text?.toString().orEmpty().trim().ifEmpty { "主粮 A" },
            proteinPct = etAProtein.text.toString().toDoubleOrNull() ?: 40.0,
            fatPct = etAFat.text.toString().toDoubleOrNull() ?: 16.0,
            moisturePct = etAMoisture.text.toString().toDoubleOrNull() ?: 10.0,
            ashPct = etAAsh.text.toString().toDoubleOrNull() ?: 8.0,
            fiberPct = etAFiber.text.toString().toDoubleOrNull() ?: 3.0,
            pricePerKg = etAPrice.text.toString().toDoubleOrNull() ?: 90.0,
        )
        val foodB = DryMatterInput(
            brandName = etBName.text?.toString().orEmpty().trim().ifEmpty { "主粮 B" },
            proteinPct = etBProtein.text.toString().toDoubleOrNull() ?: 30.0,
            fatPct = etBFat.text.toString().toDoubleOrNull() ?: 14.0,
            moisturePct = etBMoisture.text.toString().toDoubleOrNull() ?: 10.0,
            ashPct = etBAsh.text.toString().toDoubleOrNull() ?: 9.0,
            fiberPct = etBFiber.text.toString().toDoubleOrNull() ?: 4.0,
            pricePerKg = etBPrice.text.toString().toDoubleOrNull() ?: 60.0,
        )
        // Each side of the summary supplies brandName, qualityScore, dmProtein, dmFat, dmCarb,
        // costPer100gProtein and verdict, plus a winner label and a highlight line.
        val summary = IngredientLabEngine.compareTwoFoods(foodA, foodB)
        tvPkWinner.text = summary.winnerLabel
        tvPkHighlight.text = summary.highlightLine
        // Three lines per food: name with score, then the dry-matter figures and cost per 100 g of
        // protein, then the verdict; each value is printed with its default string form.
        tvPkDetailA.text = "【A】${summary.foodA.brandName}（${summary.foodA.qualityScore}分）\n" +
            "干物质蛋白 ${summary.foodA.dmProtein}% · 脂肪 ${summary.foodA.dmFat}% · " +
            "估算碳水 ${summary.foodA.dmCarb}% · 每百克蛋白 ¥${summary.foodA.costPer100gProtein}\n" +
            "评价：${summary.foodA.verdict}"
        // Same layout as A's text, filled from the B side of the summary.
        tvPkDetailB.text = "【B】${summary.foodB.brandName}（${summary.foodB.qualityScore}分）\n" +
            "干物质蛋白 ${summary.foodB.dmProtein}% · 脂肪 ${summary.foodB.dmFat}% · " +
            "估算碳水 ${summary.foodB.dmCarb}% · 每百克蛋白 ¥${summary.foodB.costPer100gProtein}\n" +
            "评价：${summary.foodB.verdict}"
    }

    /**
     * Sets all three attributes in both states; resetting bold to false matters, because a chip
     * that was active earlier would otherwise stay bold.
     */
    private fun styleChip(view: TextView, active: Boolean) {
        view.setBackgroundResource(if (active) R.drawable.bg_pill_tab_active else R.drawable.bg_pill_tab_inactive)
        view.setTextColor(ContextCompat.getColor(this, if (active) R.color.white else R.color.text_secondary))
        view.paint.isFakeBoldText = active
    }
}
