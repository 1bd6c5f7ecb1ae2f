/*
 * Holds a fixed catalog of ingredients rated separately for cats and dogs, and a calculator that
 * turns a pet food's as-fed label values into dry-matter figures. The search method filters the
 * catalog by text and by safety level. The calculation converts each nutrient to a dry basis,
 * derives carbohydrate as the remainder, and scores the food with fixed tiers. The comparison runs
 * that calculation on two inputs and builds a score verdict and a protein-cost verdict. No mutable
 * state is shared, so calls can come in any order.
 */
package com.lornera.petmemo.domain

import com.lornera.petmemo.data.DryMatterInput
import com.lornera.petmemo.data.DryMatterResult
import com.lornera.petmemo.data.FeedSpecies
import com.lornera.petmemo.data.IngredientEntry
import com.lornera.petmemo.data.IngredientSafety
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 宠物食材避雷中心：20+ 食材知识库 + 主粮干物质精算引擎
 */
object IngredientLabEngine {

    /**
     * Entries are built positionally through entry, where the cat rating comes before the dog
     * rating; both have the same type, so swapping them compiles but silently swaps the species.
     * Search returns matches in this list's order.
     */
    val CATALOG: List<IngredientEntry> = listOf(
        entry(
            "chicken", "水煮鸡胸肉", "肉禽蛋白",
            IngredientSafety.SAFE, IngredientSafety.SAFE,
            "每日不超主食 15%",
            "优质低脂高蛋白，务必无盐无油煮熟撕丝。"
        ),
        entry(
            "salmon", "熟三文鱼", "海产鱼类",
            IngredientSafety.SAFE, IngredientSafety.SAFE,
            "每周 2~3 次小块",
            "富含 Omega-3 亮毛护皮，严禁生喂以防寄生虫与鱼刺。"
        ),
        entry(
            "egg_yolk", "熟蛋黄", "蛋奶豆类",
            IngredientSafety.SAFE, IngredientSafety.SAFE,
            "每周 2~3 个",
            "富含卵磷脂助美毛，建议捏碎拌粮并控制胆固醇。"
        ),
        entry(
            "pumpkin", "蒸南瓜", "蔬果谷物",
            IngredientSafety.SAFE, IngredientSafety.SAFE,
            "每次 1~2 小勺",
            "温和膳食纤维，有助于润肠通便或辅助调理软便。"
        ),
        entry(
            "duck", "鸭胸肉", "肉禽蛋白",
            IngredientSafety.SAFE, IngredientSafety.SAFE,
            "每日不超主食 15%",
            "低敏凉性蛋白来源，适合泪痕偏重或鸡肉敏感毛孩。"
        ),
        entry(
            "cod", "鳕鱼肉", "海产鱼类",
            IngredientSafety.SAFE, IngredientSafety.SAFE,
            "每周 2 次去刺蒸熟",
            "低脂易消化，务必仔细挑净细刺。"
        ),
        entry(
            "shrimp", "白灼虾仁", "海产鱼类",
            IngredientSafety.SAFE, IngredientSafety.SAFE,
            "每次 1~2 只去壳",
            "去头去壳去虾线完全煮熟，初次少量试敏。"
        ),
        entry(
            "carrot", "蒸胡萝卜", "蔬果谷物",
            IngredientSafety.SAFE, IngredientSafety.SAFE,
            "少量切丁蒸熟",
            "富含胡萝卜素，需蒸熟切碎否则不易消化吸收。"
        ),
        entry(
            "broccoli", "熟西兰花", "蔬果谷物",
            IngredientSafety.CAUTION, IngredientSafety.SAFE,
            "每次 1~2 小朵",
            "狗狗可少量吃熟花蕾；过量可能胀气，猫咪需求低。"
        ),
        entry(
            "blueberry", "蓝莓", "蔬果谷物",
            IngredientSafety.SAFE, IngredientSafety.SAFE,
            "每次 2~4 颗",
            "富含花青素抗氧化，洗净后作为训练小奖励。"
        ),
        entry(
            "apple", "苹果（去核）", "蔬果谷物",
            IngredientSafety.CAUTION, IngredientSafety.SAFE,
            "去皮去核 2~3 薄片",
            "严禁吞食苹果籽（含微量氰苷）；糖分较高不宜多吃。"
        ),
        entry(
            "sweet_potato", "蒸红薯", "蔬果谷物",
            IngredientSafety.CAUTION, IngredientSafety.SAFE,
            "狗狗小块，猫极少",
            "高纤维碳水，猫咪肉食为主仅极少量，防血糖波动。"
        ),
        entry(
            "oats", "无糖熟燕麦", "蔬果谷物",
            IngredientSafety.CAUTION, IngredientSafety.SAFE,
            "仅作辅助拌粮",
            "纯燕麦煮烂可助狗狗通便，忌含糖/葡萄干即食麦片。"
        ),
        entry(
            "yogurt", "无糖原味酸奶", "蛋奶豆类",
            IngredientSafety.CAUTION, IngredientSafety.SAFE,
            "每次 1~2 茶匙",
            "确认配料表无木糖醇与添加糖，乳糖不耐受慎食。"
        ),
        entry(
            "beef_liver", "熟牛肝/鸡肝", "肉禽蛋白",
            IngredientSafety.CAUTION, IngredientSafety.CAUTION,
            "每周不超总食量 5%",
            "维生素 A 极高，长期大量食用易致维生素 A 中毒与挑食。"
        ),
        entry(
            "milk", "普通纯牛奶", "蛋奶豆类",
            IngredientSafety.CAUTION, IngredientSafety.CAUTION,
            "建议换宠物羊奶粉",
            "多数成年猫犬缺乏乳糖酶，易引起腹泻软便。"
        ),
        entry(
            "spinach", "菠菜", "蔬果谷物",
            IngredientSafety.CAUTION, IngredientSafety.CAUTION,
            "泌尿结石史禁食",
            "草酸含量较高，有尿结石倾向的猫犬应避免。"
        ),
        entry(
            "watermelon", "无籽西瓜肉", "蔬果谷物",
            IngredientSafety.CAUTION, IngredientSafety.SAFE,
            "去皮去籽 1~2 小块",
            "夏季补水小零食，严禁吃瓜皮瓜籽，糖分高勿过量。"
        ),
        entry(
            "tofu", "原味嫩豆腐", "蛋奶豆类",
            IngredientSafety.CAUTION, IngredientSafety.CAUTION,
            "偶尝一小块",
            "植物蛋白易致胀气，不可替代动物蛋白主食。"
        ),
        entry(
            "ham_sausage", "人用火腿肠", "加工食品",
            IngredientSafety.DANGER, IngredientSafety.DANGER,
            "严禁投喂",
            "高盐、亚硝酸盐、香辛料与葱蒜粉，极易伤肾与诱发胰腺炎。"
        ),
        entry(
            "onion", "洋葱 / 大葱", "高危禁食",
            IngredientSafety.DANGER, IngredientSafety.DANGER,
            "绝对禁食",
            "含正丙基二硫化物，生熟均会破坏红细胞引发溶血性贫血。"
        ),
        entry(
            "garlic", "大蒜 / 韭菜", "高危禁食",
            IngredientSafety.DANGER, IngredientSafety.DANGER,
            "绝对禁食",
            "葱属硫化物对猫犬毒性极强，蒜粉调味料同样危险。"
        ),
        entry(
            "grape", "葡萄 / 葡萄干", "高危禁食",
            IngredientSafety.DANGER, IngredientSafety.DANGER,
            "绝对禁食",
            "极少量即可诱发急性肾功能衰竭，误食请立刻就医。"
        ),
        entry(
            "chocolate", "巧克力 / 可可", "高危禁食",
            IngredientSafety.DANGER, IngredientSafety.DANGER,
            "绝对禁食",
            "含可可碱与咖啡因，黑巧毒性最高，可致心律失常与抽搐。"
        ),
        entry(
            "xylitol", "木糖醇 / 无糖口香糖", "高危禁食",
            IngredientSafety.DANGER, IngredientSafety.DANGER,
            "绝对禁食",
            "迅速诱发犬类低血糖休克与急性肝坏死，需立刻急诊。"
        ),
        entry(
            "macadamia", "夏威夷果", "高危禁食",
            IngredientSafety.CAUTION, IngredientSafety.DANGER,
            "绝对禁食",
            "对犬有神经与肌肉毒性，可致后肢无力、呕吐与高热。"
        ),
        entry(
            "avocado", "牛油果", "高危禁食",
            IngredientSafety.DANGER, IngredientSafety.DANGER,
            "绝对禁食",
            "含甘油酸毒素且脂肪极高，易引发呕吐腹泻与胰腺炎。"
        ),
        entry(
            "lily", "百合花 / 水仙", "高危禁食",
            IngredientSafety.DANGER, IngredientSafety.CAUTION,
            "养猫家庭禁止摆放",
            "花瓣花粉乃至花瓶水对猫具剧烈致死性肾毒性。"
        ),
        entry(
            "coffee_tea", "咖啡 / 浓茶", "高危禁食",
            IngredientSafety.DANGER, IngredientSafety.DANGER,
            "绝对禁食",
            "咖啡因与茶碱刺激中枢神经与心脏，引发躁动与心悸。"
        ),
        entry(
            "alcohol", "含酒精饮品/醪糟", "高危禁食",
            IngredientSafety.DANGER, IngredientSafety.DANGER,
            "绝对禁食",
            "极少量即可引发中枢抑制、低体温与代谢性酸中毒。"
        ),
        entry(
            "raw_pork", "生猪肉 / 肥肉", "高危禁食",
            IngredientSafety.DANGER, IngredientSafety.DANGER,
            "严禁生喂",
            "生猪肉存在伪狂犬病毒与寄生虫风险，高脂肥肉易致胰腺炎。"
        ),
        entry(
            "cooked_bone", "煮熟的禽类尖骨", "高危禁食",
            IngredientSafety.DANGER, IngredientSafety.DANGER,
            "绝对禁食",
            "受热后变脆易碎成尖刺，极易划伤食道或造成胃肠穿孔。"
        )
    )

    /**
     * Returns catalog items that match both the text query and the optional safety filter; a blank
     * or whitespace-only query matches every item.
     */
    fun search(query: String, safetyFilter: IngredientSafety? = null, species: FeedSpecies? = null): List<IngredientEntry> {
        // The query is trimmed and lowercased with Locale.ROOT, as is each field, so matching is a
        // case-insensitive substring test on name, category and detail; id and portionTip are
        // never searched.
        val q = query.trim().lowercase(Locale.ROOT)
        return CATALOG.filter { item ->
            val matchQuery = q.isBlank() ||
                item.name.lowercase(Locale.ROOT).contains(q) ||
                item.category.lowercase(Locale.ROOT).contains(q) ||
                item.detail.lowercase(Locale.ROOT).contains(q)
            // With no filter every item passes. With a species, only that species' rating is
            // compared. With no species, either rating may match: for example, a filter of CAUTION
            // matches broccoli (cat CAUTION, dog SAFE) when no species is given, but not when the
            // species is DOG.
            val matchSafety = safetyFilter == null || when (species) {
                FeedSpecies.CAT -> item.catSafety == safetyFilter
                FeedSpecies.DOG -> item.dogSafety == safetyFilter
                null -> item.catSafety == safetyFilter || item.dogSafety == safetyFilter
            }
            matchQuery && matchSafety
        }
    }

    /**
     * 主粮干物质精算：剔除水分后计算粗蛋白%/粗脂肪%/碳水%/灰分% 与质量分、性价比。
     */
    fun calculateDryMatter(input: DryMatterInput): DryMatterResult {
        // Clamping moisture to 0..92 keeps dryFactor between 8 and 100, so the division below can
        // never be by zero.
        val moisture = input.moisturePct.coerceIn(0.0, 92.0)
        val dryFactor = (100.0 - moisture).coerceAtLeast(8.0)
        // Negative wet values count as 0. For example, 10% moisture and 36% wet protein give 36 /
        // 90 * 100 = 40.0.
        fun dryPct(wetPct: Double) = (wetPct.coerceAtLeast(0.0) / dryFactor * 100.0).round1()

        val protein = dryPct(input.proteinPct)
        val fat = dryPct(input.fatPct)
        val fiber = dryPct(input.fiberPct)
        val ash = dryPct(input.ashPct)
        // Carbohydrate is not on the label, so it is the remainder after protein, fat, ash and
        // fiber on a dry basis, floored at 0. For example, 40 + 20 + 8 + 4 leaves 28.0.
        val carb = (100.0 - protein - fat - ash - fiber).coerceAtLeast(0.0).round1()

        // Scoring starts at 55 and adds one amount per tier. For example, protein 40 (+24), fat 20
        // (+12), carb 28 (+4) and ash 8 give 95.
        var score = 55.0
        score += when {
            protein >= 40 -> 24
            protein >= 32 -> 18
            protein >= 26 -> 10
            else -> -6
        }
        // The when branches are checked in order, so 14..24 takes +12 first; 10..14 and 24..28
        // fall through to +6, and anything else gets -4.
        score += when {
            fat in 14.0..24.0 -> 12
            fat in 10.0..28.0 -> 6
            else -> -4
        }
        score += when {
            carb <= 20 -> 10
            carb <= 32 -> 4
            else -> -10
        }
        if (ash > 11.5) score -= 6

        // The raw score ranges from 29 (55 - 6 - 4 - 10 - 6) to 101 (55 + 24 + 12 + 10); the clamp
        // to 30..100 trims both ends.
        val qualityScore = score.roundToInt().coerceIn(30, 100)
        // This uses the as-fed protein percentage, not the dry one. Protein percent times 10 is
        // grams of protein per kg, so for a price of 120 per kg and 30% protein: 120 / 300 * 100 =
        // 40.0 per 100 g of protein. Price and protein are floored at 1 to avoid dividing by zero.
        val proteinCost = (input.pricePerKg.coerceAtLeast(1.0) / (input.proteinPct.coerceAtLeast(1.0) * 10.0) * 100.0).round1()

        // The label follows the clamped score: 85 and above, 72 to 84, or below 72.
        val verdict = when {
            qualityScore >= 85 -> "高蛋白低碳水优选梯队"
            qualityScore >= 72 -> "营养均衡，适合日常稳定喂养"
            else -> "碳水偏高或蛋白偏低，建议搭配高肉湿粮"
        }

        // A blank brand name is replaced with a default label, so the comparison strings always
        // name something.
        return DryMatterResult(
            brandName = input.brandName.ifBlank { "未命名主粮" },
            dmProtein = protein,
            dmFat = fat,
            dmCarb = carb,
            dmAsh = ash,
            qualityScore = qualityScore,
            costPer100gProtein = proteinCost,
            verdict = verdict
        )
    }

    /**
     * Each input is calculated independently. When the scores are equal, a tie message is produced
     * instead of a winner.
     */
    fun compareTwoFoods(a: DryMatterInput, b: DryMatterInput): DryMatterCompareSummary {
        val ra = calculateDryMatter(a)
        val rb = calculateDryMatter(b)
        val winner = when {
            ra.qualityScore > rb.qualityScore -> "营养综合胜出：${ra.brandName}（${ra.qualityScore} vs ${rb.qualityScore}）"
            rb.qualityScore > ra.qualityScore -> "营养综合胜出：${rb.brandName}（${rb.qualityScore} vs ${ra.qualityScore}）"
            else -> "两款主粮干物质综合评分打平（均为 ${ra.qualityScore} 分）"
        }
        // Because the test is <=, equal protein costs favour the first food.
        val value = if (ra.costPer100gProtein <= rb.costPer100gProtein) {
            "蛋白性价比更优：${ra.brandName}（每百克蛋白成本 ¥${ra.costPer100gProtein}）"
        } else {
            "蛋白性价比更优：${rb.brandName}（每百克蛋白成本 ¥${rb.costPer100gProtein}）"
        }
        return DryMatterCompareSummary(ra, rb, winner, value)
    }

    /**
     * Rounds to one decimal by scaling by 10 and using roundToInt, so 44.44 becomes 444.4, then
     * 444, then 44.4.
     */
    private fun Double.round1(): Double = (this * 10.0).roundToInt() / 10.0

    /**
     * Thin positional wrapper that keeps the catalog literals short. The parameter order must
     * match IngredientEntry's constructor.
     */
    private fun entry(
        id: String,
        name: String,
        category: String,
        catSafety: IngredientSafety,
        dogSafety: IngredientSafety,
        portionTip: String,
        detail: String
    ) = IngredientEntry(id, name, category, catSafety, dogSafety, portionTip, detail)

    /**
     * Bundles both calculated results with the score verdict and the protein-cost verdict that
     * compareTwoFoods builds.
     */
    data class DryMatterCompareSummary(
        val foodA: DryMatterResult,
        val foodB: DryMatterResult,
        val winnerLabel: String,
        val highlightLine: String
    )
}
