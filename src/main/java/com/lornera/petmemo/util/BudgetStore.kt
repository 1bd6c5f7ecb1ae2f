/*
 * Keeps a pet-budget app's state in MMKVStore as strings: single numbers are stored as decimal
 * text, and lists and maps are stored as Gson JSON under one fixed key each. Nothing is cached.
 * Every getter reads and decodes the stored value again, and every mutator reads the whole
 * collection, changes it and rewrites it in full. The sections are linked: a fund withdrawal or a
 * shopping purchase can add a bill, undoing a purchase deletes that bill by its stored id, and a
 * purchase can reset an inventory item's open date. Deleting a fixed bill also clears its paid
 * flags.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.BudgetBill
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.BudgetRepeat
import com.lornera.petmemo.data.FundTx
import com.lornera.petmemo.data.FundTxType
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * A singleton, so initialization happens once per process, on first access to any member.
 */
object BudgetStore {

    /**
     * Each category's cap lives under KEY_CAP_PREFIX plus the category name in lowercase (see
     * capKey), so adding a category adds a new key.
     */
    private const val KEY_MONTH_BUDGET = "budget_month_budget"
    private const val KEY_BILLS = "budget_bills"
    private const val KEY_CAP_PREFIX = "budget_cap_"
    private const val KEY_REPEATS = "budget_repeats"
    private const val KEY_REPEAT_PAID = "budget_repeat_paid"
    private const val KEY_FUND_GOAL = "budget_fund_goal"
    private const val KEY_FUND_BALANCE = "budget_fund_balance"
    private const val KEY_FUND_TX = "budget_fund_tx"
    private const val KEY_INVENTORY = "budget_inventory"
    private const val KEY_SHOPPING = "budget_shopping"

    /**
     * One shared Gson instance does all JSON encoding and decoding below.
     */
    private val gson = Gson()

    /**
     * These defaults are used to seed the store and also as fallbacks when a stored value is
     * missing or does not parse as a number.
     */
    private const val DEFAULT_MONTH_BUDGET = 1500.0
    private const val DEFAULT_FUND_GOAL = 800.0
    /**
     * remainDays divides elapsed milliseconds by this with integer division, so partial days are
     * dropped.
     */
    private const val DAY_MILLIS = 86400000L

    /**
     * getValue throws if a category is missing here, so every entry of BudgetCategory.ALL needs a
     * default. The four values sum to 600+400+300+200 = 1500, the same as DEFAULT_MONTH_BUDGET.
     */
    private val defaultCaps = mapOf(
        BudgetCategory.FOOD to 600.0,
        BudgetCategory.MED to 400.0,
        BudgetCategory.SUPPLY to 300.0,
        BudgetCategory.OTHER to 200.0
    )

    /**
     * Runs before any other member of the object is used, so getters find seeded keys on a fresh
     * install.
     */
    init {
        ensureDefaults()
    }

    /**
     * Writes only keys that are absent, so values the user has already set are never overwritten.
     * The fund balance starts as the string "0".
     */
    private fun ensureDefaults() {
        if (!MMKVStore.contains(KEY_MONTH_BUDGET)) {
            MMKVStore.putString(KEY_MONTH_BUDGET, DEFAULT_MONTH_BUDGET.toString())
        }
        BudgetCategory.ALL.forEach { cat ->
            val key = capKey(cat)
            if (!MMKVStore.contains(key)) {
                MMKVStore.putString(key, defaultCaps.getValue(cat).toString())
            }
        }
        if (!MMKVStore.contains(KEY_FUND_GOAL)) {
            MMKVStore.putString(KEY_FUND_GOAL, DEFAULT_FUND_GOAL.toString())
        }
        if (!MMKVStore.contains(KEY_FUND_BALANCE)) {
            MMKVStore.putString(KEY_FUND_BALANCE, "0")
        }
    }

    fun getMonthBudget(): Double =
        MMKVStore.getString(KEY_MONTH_BUDGET)?.toDoubleOrNull() ?: DEFAULT_MONTH_BUDGET

    fun setMonthBudget(amount: Double) {
        // A zero or negative amount throws IllegalArgumentException before anything is written.
        require(amount > 0) { "month budget must be positive" }
        MMKVStore.putString(KEY_MONTH_BUDGET, amount.toString())
    }

    fun getCap(category: BudgetCategory): Double =
        MMKVStore.getString(capKey(category))?.toDoubleOrNull() ?: defaultCaps.getValue(category)

    fun setCap(category: BudgetCategory, amount: Double) {
        require(amount > 0) { "cap must be positive" }
        MMKVStore.putString(capKey(category), amount.toString())
    }

    fun getAllCaps(): Map<BudgetCategory, Double> =
        BudgetCategory.ALL.associateWith { getCap(it) }

    /**
     * Example: FOOD maps to "budget_cap_food".
     */
    private fun capKey(category: BudgetCategory) = KEY_CAP_PREFIX + category.name.lowercase()

    /**
     * Missing or blank JSON gives an empty list, and malformed JSON is caught by runCatching and
     * also gives an empty list. The result is sorted newest first by dateMillis.
     */
    fun getBills(): List<BudgetBill> {
        val raw = MMKVStore.getString(KEY_BILLS)
        if (raw.isNullOrBlank()) return emptyList()
        return (runCatching {
            gson.fromJson<List<BudgetBill>>(raw, object : TypeToken<List<BudgetBill>>() {}.type)
        }.getOrNull() ?: emptyList()).sortedByDescending { it.dateMillis }
    }

    /**
     * month is zero-based like Calendar.MONTH, so March is 2.
     */
    fun getBillsInMonth(year: Int, month: Int): List<BudgetBill> =
        getBills().filter { isSameMonth(it.dateMillis, year, month) }

    /**
     * The year and month come from the device clock in the default time zone.
     */
    fun getBillsInCurrentMonth(): List<BudgetBill> {
        val cal = Calendar.getInstance()
        return getBillsInMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))
    }

    fun getBillsInCategoryMonth(category: BudgetCategory, year: Int, month: Int): List<BudgetBill> =
        getBillsInMonth(year, month).filter { it.category == category }

    fun getBillsInCategoryThisMonth(category: BudgetCategory): List<BudgetBill> {
        val cal = Calendar.getInstance()
        return getBillsInCategoryMonth(category, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))
    }

    /**
     * A non-positive amount throws. The bill gets a random UUID and a trimmed note, and the whole
     * list is rewritten.
     */
    fun addBill(amount: Double, category: BudgetCategory, dateMillis: Long, note: String): BudgetBill {
        require(amount > 0)
        val bill = BudgetBill(
            id = UUID.randomUUID().toString(),
            amount = amount,
            category = category,
            dateMillis = dateMillis,
            note = note.trim()
        )
        // On disk the bill is appended after the sorted list. Order on disk does not matter,
        // because every read sorts again.
        persistBills(getBills() + bill)
        return bill
    }

    /**
     * The bill is matched by id and its note is trimmed. An unknown id leaves the content
     * unchanged, but the list is still written back.
     */
    fun updateBill(bill: BudgetBill) {
        require(bill.amount > 0)
        persistBills(getBills().map { if (it.id == bill.id) bill.copy(note = bill.note.trim()) else it })
    }

    fun deleteBill(id: String) {
        persistBills(getBills().filter { it.id != id })
    }

    /**
     * Removes only bills whose date falls in the current month. Bills from other months are kept.
     */
    fun clearBillsInCurrentMonth() {
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        persistBills(getBills().filterNot { isSameMonth(it.dateMillis, year, month) })
    }

    fun spentInMonth(year: Int, month: Int): Double =
        getBillsInMonth(year, month).sumOf { it.amount }

    /**
     * Sums all bill amounts in the current month, whatever their category.
     */
    fun spentInCurrentMonth(): Double {
        val cal = Calendar.getInstance()
        return spentInMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))
    }

    fun spentInCategoryInMonth(category: BudgetCategory, year: Int, month: Int): Double =
        getBillsInCategoryMonth(category, year, month).sumOf { it.amount }

    fun spentInCategoryThisMonth(category: BudgetCategory): Double {
        val cal = Calendar.getInstance()
        return spentInCategoryInMonth(category, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))
    }

    /** 上个自然月支出 */
    fun spentInPreviousCalendarMonth(): Double {
        // Calendar.add rolls the year back when needed: January 2024 becomes year 2023, month 11.
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, -1)
        return spentInMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))
    }

    /**
     * When total spending is zero or less, every category gets 0 and no division happens. Each
     * share is truncated, so shares can sum below 100: three categories at 100 each out of 300
     * give 33 each, 99 in total.
     */
    fun categorySharePercents(year: Int, month: Int): Map<BudgetCategory, Int> {
        val total = spentInMonth(year, month)
        if (total <= 0.0) return BudgetCategory.ALL.associateWith { 0 }
        return BudgetCategory.ALL.associateWith { cat ->
            (spentInCategoryInMonth(cat, year, month) / total * 100).toInt()
        }
    }

    /**
     * Overwrites the whole stored list with the given one.
     */
    private fun persistBills(list: List<BudgetBill>) {
        MMKVStore.putString(KEY_BILLS, gson.toJson(list))
    }

    // ── 固定账单 ──

    fun getRepeats(): List<BudgetRepeat> {
        // The result is sorted by dayOfMonth ascending. Decoding failures give an empty list, as
        // with bills.
        val raw = MMKVStore.getString(KEY_REPEATS) ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        return (runCatching {
            gson.fromJson<List<BudgetRepeat>>(
                raw, object : TypeToken<List<BudgetRepeat>>() {}.type
            )
        }.getOrNull() ?: emptyList()).sortedBy { it.dayOfMonth }
    }

    /**
     * Only the title is trimmed. dayOfMonth and amount are stored as given.
     */
    fun addRepeat(
        title: String,
        dayOfMonth: Int,
        amount: Double,
        category: BudgetCategory
    ): BudgetRepeat {
        val repeat = BudgetRepeat(
            id = UUID.randomUUID().toString(),
            title = title.trim(),
            dayOfMonth = dayOfMonth,
            amount = amount,
            category = category
        )
        persistRepeats(getRepeats() + repeat)
        return repeat
    }

    fun updateRepeat(item: BudgetRepeat) {
        persistRepeats(getRepeats().map { if (it.id == item.id) item else it })
    }

    /**
     * Paid flags use keys of the form "<id>_<yyyymm>", so removing keys with the "<id>_" prefix
     * clears the flags for every month of this fixed bill.
     */
    fun deleteRepeat(id: String) {
        persistRepeats(getRepeats().filter { it.id != id })
        val paid = getRepeatPaidMap().toMutableMap()
        paid.keys.removeAll { it.startsWith("${id}_") }
        persistRepeatPaidMap(paid)
    }

    /**
     * Sums every fixed bill whether paid or not. repeatsPlannedTotal returns the same value.
     */
    fun repeatsMonthlyTotal(): Double = getRepeats().sumOf { it.amount }

    private fun persistRepeats(list: List<BudgetRepeat>) {
        MMKVStore.putString(KEY_REPEATS, gson.toJson(list))
    }

    /**
     * The month is converted from zero-based and zero-padded: (2024, 0) gives "202401".
     * Locale.CHINA fixes the digit formatting.
     */
    fun yearMonthTag(year: Int, month: Int): String =
        String.format(Locale.CHINA, "%04d%02d", year, month + 1)

    private fun repeatPaidKey(repeatId: String, year: Int, month: Int) =
        "${repeatId}_${yearMonthTag(year, month)}"

    /**
     * Malformed JSON gives an empty map, which makes every fixed bill read as unpaid.
     */
    private fun getRepeatPaidMap(): Map<String, Boolean> {
        val raw = MMKVStore.getString(KEY_REPEAT_PAID) ?: return emptyMap()
        if (raw.isBlank()) return emptyMap()
        return runCatching {
            gson.fromJson<Map<String, Boolean>>(
                raw, object : TypeToken<Map<String, Boolean>>() {}.type
            )
        }.getOrNull() ?: emptyMap()
    }

    private fun persistRepeatPaidMap(map: Map<String, Boolean>) {
        MMKVStore.putString(KEY_REPEAT_PAID, gson.toJson(map))
    }

    /**
     * A missing key counts as unpaid, because null == true is false.
     */
    fun isRepeatPaid(repeatId: String, year: Int, month: Int): Boolean =
        getRepeatPaidMap()[repeatPaidKey(repeatId, year, month)] == true

    fun setRepeatPaid(repeatId: String, year: Int, month: Int, paid: Boolean) {
        val map = getRepeatPaidMap().toMutableMap()
        val key = repeatPaidKey(repeatId, year, month)
        // Marking a bill unpaid removes the entry instead of storing false. Absence already reads
        // as unpaid.
        if (paid) map[key] = true else map.remove(key)
        persistRepeatPaidMap(map)
    }

    fun repeatsPlannedTotal(): Double = repeatsMonthlyTotal()

    /**
     * isRepeatPaid reloads and decodes the paid map once for each fixed bill.
     */
    fun repeatsUnpaidTotalInMonth(year: Int, month: Int): Double =
        getRepeats()
            .filter { !isRepeatPaid(it.id, year, month) }
            .sumOf { it.amount }

    // ── 备用金 ──

    fun getFundGoal(): Double =
        MMKVStore.getString(KEY_FUND_GOAL)?.toDoubleOrNull() ?: DEFAULT_FUND_GOAL

    fun setFundGoal(amount: Double) {
        require(amount > 0) { "fund goal must be positive" }
        MMKVStore.putString(KEY_FUND_GOAL, amount.toString())
    }

    /**
     * The balance is kept as its own number and is not recomputed from the transaction list, so
     * the two are only kept in step by depositFund and withdrawFund.
     */
    fun getFundBalance(): Double =
        MMKVStore.getString(KEY_FUND_BALANCE)?.toDoubleOrNull() ?: 0.0

    fun getFundTx(): List<FundTx> {
        val raw = MMKVStore.getString(KEY_FUND_TX)
        if (raw.isNullOrBlank()) return emptyList()
        return (runCatching {
            gson.fromJson<List<FundTx>>(raw, object : TypeToken<List<FundTx>>() {}.type)
        }.getOrNull() ?: emptyList()).sortedByDescending { it.dateMillis }
    }

    /**
     * A non-positive amount throws. The balance is written first, then the transaction stamped
     * with the current time is appended.
     */
    fun depositFund(amount: Double, note: String): FundTx {
        require(amount > 0)
        val tx = FundTx(
            id = UUID.randomUUID().toString(),
            type = FundTxType.DEPOSIT,
            amount = amount,
            note = note.trim(),
            dateMillis = System.currentTimeMillis()
        )
        MMKVStore.putString(KEY_FUND_BALANCE, (getFundBalance() + amount).toString())
        persistFundTx(getFundTx() + tx)
        return tx
    }

    /**
     * Returns null and writes nothing when the amount exceeds the balance. An amount equal to the
     * balance is allowed: 100 from 100 leaves 0.
     */
    fun withdrawFund(amount: Double, note: String, recordAsMedBill: Boolean = false): FundTx? {
        require(amount > 0)
        val balance = getFundBalance()
        if (amount > balance) return null
        val tx = FundTx(
            id = UUID.randomUUID().toString(),
            type = FundTxType.WITHDRAW,
            amount = amount,
            note = note.trim(),
            dateMillis = System.currentTimeMillis()
        )
        MMKVStore.putString(KEY_FUND_BALANCE, (balance - amount).toString())
        persistFundTx(getFundTx() + tx)
        // The optional MED bill goes through addBill, so it counts toward this month's MED
        // spending. A blank note is replaced with a fixed default note.
        if (recordAsMedBill) {
            addBill(
                amount = amount,
                category = BudgetCategory.MED,
                dateMillis = System.currentTimeMillis(),
                note = note.trim().ifEmpty { "备用金取出" }
            )
        }
        return tx
    }

    private fun persistFundTx(list: List<FundTx>) {
        MMKVStore.putString(KEY_FUND_TX, gson.toJson(list))
    }

    // ── 日历工具 ──

    fun isSameMonth(millis: Long, year: Int, month: Int): Boolean {
        // millis is read in the default time zone, so a bill near midnight on a month boundary can
        // move between months if the zone changes.
        val cal = Calendar.getInstance()
        cal.timeInMillis = millis
        return cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month
    }

    /**
     * Compares against the device's current year and month. month is zero-based.
     */
    fun isCurrentMonth(year: Int, month: Int): Boolean {
        val cal = Calendar.getInstance()
        return cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month
    }

    /**
     * Shows the month one-based: (2024, 0) gives "2024年1月".
     */
    fun formatViewingMonth(year: Int, month: Int): String =
        String.format(Locale.CHINA, "%d年%d月", year, month + 1)

    fun shiftMonth(year: Int, month: Int, delta: Int): Pair<Int, Int> {
        val cal = Calendar.getInstance()
        // Setting the day to 1 at noon stops the month shift from spilling over from days like the
        // 31st. (2024, 11) shifted by +1 gives (2025, 0).
        cal.set(year, month, 1, 12, 0, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.add(Calendar.MONTH, delta)
        return cal.get(Calendar.YEAR) to cal.get(Calendar.MONTH)
    }

    enum class MonthPeriod { EARLY, MID, LATE }

    /**
     * Days 1–10 are EARLY, days 11–20 are MID, and day 21 onward is LATE, so LATE spans 8 to 11
     * days depending on the month's length.
     */
    fun periodOfBill(bill: BudgetBill): MonthPeriod {
        val cal = Calendar.getInstance()
        cal.timeInMillis = bill.dateMillis
        return when (cal.get(Calendar.DAY_OF_MONTH)) {
            in 1..10 -> MonthPeriod.EARLY
            in 11..20 -> MonthPeriod.MID
            else -> MonthPeriod.LATE
        }
    }

    /**
     * groupBy leaves out periods with no bills, so callers must handle missing keys.
     */
    fun billsGroupedByPeriod(year: Int, month: Int): Map<MonthPeriod, List<BudgetBill>> =
        getBillsInMonth(year, month).groupBy { periodOfBill(it) }

    // ── 屯货图鉴（粮食/消耗品） ──

    data class InventoryItem(
        val id: String,
        val name: String,
        val packageAmount: Double,
        val dailyUse: Double,
        /** 开袋日 0 点毫秒 */
        val openDate: Long
    )

    /**
     * The list is returned in stored order, which puts the most recently added item first.
     */
    fun getInventory(): List<InventoryItem> = loadInventory()

    fun addInventory(
        name: String,
        packageAmount: Double,
        dailyUse: Double,
        openDate: Long = startOfDay(System.currentTimeMillis())
    ): InventoryItem? {
        /**
         * A blank name or a non-positive amount returns null without writing. openDate is moved to
         * local midnight.
         */
        if (name.isBlank() || packageAmount <= 0 || dailyUse <= 0) return null
        val item = InventoryItem(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            packageAmount = packageAmount,
            dailyUse = dailyUse,
            openDate = startOfDay(openDate)
        )
        val list = loadInventory().toMutableList()
        list.add(0, item)
        persistInventory(list)
        return item
    }

    /**
     * Example: 2000 in the package at 100 per day lasts 20 days. Opened 3.5 days ago, 3 whole days
     * are used, giving 17. A future openDate counts as 0 days used, and the result never goes
     * below 0.
     */
    fun remainDays(item: InventoryItem): Int {
        val usedDays = ((System.currentTimeMillis() - item.openDate) / DAY_MILLIS).toInt().coerceAtLeast(0)
        return (item.packageAmount / item.dailyUse - usedDays).toInt().coerceAtLeast(0)
    }

    // ── 购物清单 ──

    data class ShoppingItem(
        val id: String,
        val title: String,
        val bought: Boolean = false,
        val billId: String? = null,
        /** 关联屯货项：买入后重置保质期 */
        val fromInventoryId: String? = null
    )

    /**
     * Items keep their position when bought, so both lists follow the order items were added,
     * newest first.
     */
    fun getShoppingPending(): List<ShoppingItem> =
        loadShopping().filter { !it.bought }

    /**
     * Returns the first limit bought items in list order, which is by when they were added, not by
     * when they were bought.
     */
    fun getShoppingBoughtRecent(limit: Int = 5): List<ShoppingItem> =
        loadShopping().filter { it.bought }.take(limit)

    fun addShopping(title: String): ShoppingItem? {
        // A blank title returns null. New items go to the front of the list.
        if (title.isBlank()) return null
        val item = ShoppingItem(UUID.randomUUID().toString(), title.trim())
        val list = loadShopping().toMutableList()
        list.add(0, item)
        persistShopping(list)
        return item
    }

    /**
     * 标记已买。可选记一笔耗材账单；openNewInventoryPack 时顺带重置屯货保质期。
     */
    fun markShoppingBought(
        id: String,
        amount: Double? = null,
        openNewInventoryPack: Boolean = false
    ): BudgetBill? {
        // Returns null when the id is unknown and also when no bill was made. A bill is added only
        // for a positive amount.
        val list = loadShopping().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return null
        val item = list[idx]
        var bill: BudgetBill? = null
        if (amount != null && amount > 0) {
            bill = addBill(
                amount = amount,
                category = BudgetCategory.SUPPLY,
                dateMillis = System.currentTimeMillis(),
                note = item.title
            )
        }
        // billId is replaced each time, so marking an item again without an amount leaves it
        // linked to no bill.
        list[idx] = item.copy(bought = true, billId = bill?.id)
        persistShopping(list)
        // The linked inventory item's open date is reset only when the caller asks for it and the
        // item has an inventory link.
        if (openNewInventoryPack && item.fromInventoryId != null) {
            resetInventoryOpenDate(item.fromInventoryId)
        }
        return bill
    }

    /**
     * Returns false for an unknown id or an item that is not bought. Otherwise the linked bill is
     * deleted first, then the item is written back as pending.
     */
    fun undoShoppingBought(id: String): Boolean {
        val list = loadShopping().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return false
        val item = list[idx]
        if (!item.bought) return false
        item.billId?.let { deleteBill(it) }
        list[idx] = item.copy(bought = false, billId = null)
        persistShopping(list)
        return true
    }

    /**
     * The list is written twice: once by addShopping, then again after the link is set on the
     * re-read entry. The returned item carries the link.
     */
    fun addShoppingFromInventory(inventoryId: String, title: String): ShoppingItem? {
        val item = addShopping(title) ?: return null
        val list = loadShopping().toMutableList()
        val idx = list.indexOfFirst { it.id == item.id }
        if (idx >= 0) {
            list[idx] = list[idx].copy(fromInventoryId = inventoryId)
            persistShopping(list)
            return list[idx]
        }
        return item
    }

    /**
     * Blank titles are skipped. Each title is inserted at the front, so the last title ends up on
     * top.
     */
    fun addShoppingTemplate(titles: List<String>) {
        titles.forEach { addShopping(it) }
    }

    /** 买入新袋后，把屯货保质期从今天算起 */
    fun resetInventoryOpenDate(inventoryId: String) {
        // An unknown id does nothing. Otherwise the open date becomes today's local midnight.
        val list = loadInventory().toMutableList()
        val idx = list.indexOfFirst { it.id == inventoryId }
        if (idx < 0) return
        list[idx] = list[idx].copy(openDate = startOfDay(System.currentTimeMillis()))
        persistInventory(list)
    }

    /** 按克扣粮；未指定 id 时取名称含“粮”或“主食”的第一项 */
    fun deductInventoryGrams(inventoryId: String?, grams: Double): InventoryItem? {
        // A non-positive grams value returns null. Without an id, the first item whose name
        // contains either of two fixed substrings is chosen.
        if (grams <= 0) return null
        val list = loadInventory().toMutableList()
        val idx = if (!inventoryId.isNullOrBlank()) {
            list.indexOfFirst { it.id == inventoryId }
        } else {
            list.indexOfFirst { it.name.contains("粮") || it.name.contains("主食") }
        }
        if (idx < 0) return null
        // The amount is clamped at 0: 2000 minus 150 leaves 1850, and 100 minus 150 leaves 0.
        // dailyUse is unchanged, so remainDays drops with the smaller amount.
        val item = list[idx].copy(
            packageAmount = (list[idx].packageAmount - grams).coerceAtLeast(0.0)
        )
        list[idx] = item
        persistInventory(list)
        return item
    }

    /**
     * An unknown id leaves the list unchanged, but it is still rewritten.
     */
    fun deleteInventory(inventoryId: String) {
        persistInventory(loadInventory().filter { it.id != inventoryId })
    }

    /**
     * Missing, blank or malformed JSON all give an empty list.
     */
    private fun loadInventory(): List<InventoryItem> {
        val raw = MMKVStore.getString(KEY_INVENTORY) ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            gson.fromJson<List<InventoryItem>>(
                raw, object : TypeToken<List<InventoryItem>>() {}.type
            )
        }.getOrNull() ?: emptyList()
    }

    private fun persistInventory(list: List<InventoryItem>) {
        MMKVStore.putString(KEY_INVENTORY, gson.toJson(list))
    }

    /**
     * Decodes with the same fallbacks as loadInventory.
     */
    private fun loadShopping(): List<ShoppingItem> {
        val raw = MMKVStore.getString(KEY_SHOPPING) ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            gson.fromJson<List<ShoppingItem>>(
                raw, object : TypeToken<List<ShoppingItem>>() {}.type
            )
        }.getOrNull() ?: emptyList()
    }

    private fun persistShopping(list: List<ShoppingItem>) {
        MMKVStore.putString(KEY_SHOPPING, gson.toJson(list))
    }

    /**
     * Truncates to midnight in the default time zone. addInventory and resetInventoryOpenDate use
     * it so that remainDays counts whole days.
     */
    fun startOfDay(time: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = time
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }
}
