/*
 * Keeps the feed feature's pets, meal logs and food-transition plans and logs as Gson JSON strings
 * in MMKVStore, one key per collection. Every write loads the whole collection, changes it in
 * memory and writes it back in full. Recording a meal also deducts the added grams from the pet's
 * linked BudgetStore inventory item. ensureStarterSeeded fills every collection with demo records
 * and also seeds BudgetStore inventory, shopping and bills when those are empty. clearDemoData
 * removes the records flagged as demo. A seed-state marker ensures seeding happens at most once,
 * and never again after a clear.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.FeedMealLog
import com.lornera.petmemo.data.FeedPetProfile
import com.lornera.petmemo.data.FoodTransitionPlan
import com.lornera.petmemo.data.TransitionDayLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Local persisted store for the Feed feature.
 * Backed by MMKV for local persistence and integration with BudgetStore.
 */
object FeedPlanStore {
    private val gson = Gson()

    /**
     * Storage keys for each collection. Renaming any of them leaves the data saved under the old
     * name unread.
     */
    private val KEY_PETS = "feed_pet_profiles_v1"
    private val KEY_SELECTED_PET = "feed_selected_pet_id_v1"
    private val KEY_MEAL_LOGS = "feed_meal_logs_v1"
    private val KEY_TRANSITION_PLANS = "feed_transition_plans_v1"
    private val KEY_TRANSITION_LOGS = "feed_transition_logs_v1"
    private val KEY_SEED_STATE = "feed_starter_seed_state_v1"

    /**
     * 86,400,000 ms. The seed data uses it to backdate purchase, bill and transition times by whole
     * days.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    fun todayKey(): String = dayKeyOffset(0)

    /**
     * Day keys use the device's local calendar, so a key changes at local midnight. Adding days
     * through DAY_OF_YEAR crosses month and year ends: an offset of -1 on the first day of a year
     * gives the last day of the year before. Locale.US keeps the digits ASCII so keys compare
     * equal across locales.
     */
    fun dayKeyOffset(offsetDays: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, offsetDays)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
    }

    fun formatShortTime(tsMs: Long): String {
        return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(tsMs))
    }

    // ── Initialization & Seeding ────────────────────────────────────────────────

    fun ensureStarterSeeded() {
        val marker = MMKVStore.getString(KEY_SEED_STATE)
        if (marker == "seeded" || marker == "cleared") return

        // Seed Inventory items if empty
        var catFoodItemId = ""
        var dogFoodItemId = ""
        if (BudgetStore.getInventory().isEmpty()) {
            val now = System.currentTimeMillis()
            val catFoodItem = BudgetStore.addInventory(
                name = "全价烘焙无谷猫粮（鸡肉）",
                packageAmount = 2000.0,
                dailyUse = 58.0,
                openDate = now - 18 * DAY_MS
            )
            val dogFoodItem = BudgetStore.addInventory(
                name = "鲜肉低敏成犬粮（鸭肉梨）",
                packageAmount = 2500.0,
                dailyUse = 155.0,
                openDate = now - 11 * DAY_MS
            )
            BudgetStore.addInventory(
                name = "主食肉泥罐头（12罐）",
                packageAmount = 1020.0,
                dailyUse = 75.0,
                openDate = now - 7 * DAY_MS
            )
            catFoodItemId = catFoodItem?.id ?: ""
            dogFoodItemId = dogFoodItem?.id ?: ""
        }

        // Seed shopping items if empty
        if (BudgetStore.getShoppingPending().isEmpty()) {
            BudgetStore.addShopping("鲜肉低敏成犬粮 2.5kg")
            BudgetStore.addShopping("宠用益生菌肠胃调理包")
        }

        // Seed simple bills if empty
        if (BudgetStore.getBillsInCurrentMonth().isEmpty()) {
            val now = System.currentTimeMillis()
            BudgetStore.addBill(168.0, BudgetCategory.FOOD, now - 4 * DAY_MS, "全价烘焙无谷猫粮 2kg")
            BudgetStore.addBill(86.0, BudgetCategory.FOOD, now - 2 * DAY_MS, "主食肉泥罐头 12罐")
            BudgetStore.addBill(54.0, BudgetCategory.SUPPLY, now - 1 * DAY_MS, "混合植物猫砂 2袋")
        }

        // Seed Pet Profiles
        val petNuomi = FeedPetProfile(
            "pet_demo_nuomi",
            "糯米",
            "CAT",
            "布偶猫",
            4.6,
            20,
            "ADULT_NEUTERED",
            3,
            390,
            25,
            95,
            96.0,
            11.0,
            catFoodItemId,
            true
        )
        val petDoubao = FeedPetProfile(
            "pet_demo_doubao",
            "豆包",
            "DOG",
            "威尔士柯基",
            11.2,
            28,
            "ADULT_NEUTERED",
            2,
            365,
            15,
            105,
            78.0,
            9.5,
            dogFoodItemId,
            true
        )
        persistPets(listOf(petNuomi, petDoubao))
        MMKVStore.putString(KEY_SELECTED_PET, petNuomi.id)

        // Seed Meal Logs
        val now = System.currentTimeMillis()
        val todayKey = todayKey()
        val yesterdayKey = dayKeyOffset(-1)
        val twoDayKey = dayKeyOffset(-2)

        // The day stamp is the same for all four receipts; only the numeric suffix tells them
        // apart.
        val dateStamp = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now))
        val meals = listOf(
            FeedMealLog(
                id = "meal_demo_1",
                petId = petNuomi.id,
                dayKey = todayKey,
                slot = "BREAKFAST",
                plannedGrams = 18,
                actualGrams = 18,
                wetGrams = 22,
                appetite = "GREAT",
                note = "拌入少许冻干碎，5分钟光盘",
                timestampMs = now - 10800000L,
                syncStatus = "SYNCED",
                syncReceiptId = "FED-$dateStamp-5011",
                syncedAtMs = now - 10800000L,
                isDemo = true
            ),
            FeedMealLog(
                id = "meal_demo_2",
                petId = petNuomi.id,
                dayKey = yesterdayKey,
                slot = "DINNER",
                plannedGrams = 18,
                actualGrams = 17,
                wetGrams = 22,
                appetite = "NORMAL",
                note = "晚餐加温水拌湿粮，饮水充足",
                timestampMs = now - 93600000L,
                syncStatus = "SYNCED",
                syncReceiptId = "FED-$dateStamp-5008",
                syncedAtMs = now - 93600000L,
                isDemo = true
            ),
            FeedMealLog(
                id = "meal_demo_3",
                petId = petNuomi.id,
                dayKey = yesterdayKey,
                slot = "BREAKFAST",
                plannedGrams = 18,
                actualGrams = 18,
                wetGrams = 20,
                appetite = "GREAT",
                note = "换粮第 2 天，适口性良好",
                timestampMs = now - 122400000L,
                syncStatus = "SYNCED",
                syncReceiptId = "FED-$dateStamp-5006",
                syncedAtMs = now - 122400000L,
                isDemo = true
            ),
            FeedMealLog(
                id = "meal_demo_4",
                petId = petNuomi.id,
                dayKey = twoDayKey,
                slot = "DINNER",
                plannedGrams = 18,
                actualGrams = 18,
                wetGrams = 20,
                appetite = "NORMAL",
                note = "便便成形，精神活跃",
                timestampMs = now - 187200000L,
                syncStatus = "SYNCED",
                syncReceiptId = "FED-$dateStamp-5003",
                syncedAtMs = now - 187200000L,
                isDemo = true
            )
        )
        persistMealLogs(meals)

        // Seed Transitions Plan
        val transitionPlan = FoodTransitionPlan(
            "trans_demo_nuomi",
            petNuomi.id,
            "经典鸡肉全价猫粮",
            "全价烘焙无谷猫粮",
            7,
            56,
            3,
            now - DAY_MS,
            true
        )
        // Transition plans and logs are maps keyed by pet id, so each pet has at most one plan.
        persistTransitionPlans(mapOf(petNuomi.id to transitionPlan))

        val trLogs = listOf(
            TransitionDayLog(
                dayIndex = 2,
                dayKey = yesterdayKey,
                oldGrams = 39,
                newGrams = 17,
                stool = "NORMAL",
                appetite = "GREAT",
                advice = "便便成形且食欲积极，明日可顺利进入第 3 天配比。",
                timestampMs = now - DAY_MS
            ),
            TransitionDayLog(
                dayIndex = 1,
                dayKey = twoDayKey,
                oldGrams = 45,
                newGrams = 11,
                stool = "NORMAL",
                appetite = "NORMAL",
                advice = "初探适应良好，肠胃无异常反应。",
                timestampMs = now - 2 * DAY_MS
            )
        )
        persistTransitionLogs(mapOf(petNuomi.id to trLogs))

        // The marker is written last, so a run that throws before this point seeds again on the
        // next call.
        MMKVStore.putString(KEY_SEED_STATE, "seeded")
    }


    // ── Pet Profiles ───────────────────────────────────────────────────────────

    fun getPets(): List<FeedPetProfile> {
        // A blank value means nothing has been stored yet. Unparseable JSON also gives an empty
        // list, and the next persistPets call then overwrites it.
        val json = MMKVStore.getString(KEY_PETS)
        if (json.isBlank()) return emptyList()
        // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
        // FeedPetProfile elements rather than generic maps.
        val type = object : TypeToken<List<FeedPetProfile>>() {}.type
        return try {
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Throwable) {
            emptyList()
        }
    }

    fun getSelectedPetId(): String = MMKVStore.getString(KEY_SELECTED_PET)

    fun setSelectedPetId(petId: String) {
        MMKVStore.putString(KEY_SELECTED_PET, petId)
    }

    /**
     * Falls back to the first stored pet when the saved id is empty or no longer matches a pet.
     * Because of this, a selection left stale by a delete still resolves.
     */
    fun getSelectedPet(): FeedPetProfile? {
        val pets = getPets()
        if (pets.isEmpty()) return null
        val selectedId = getSelectedPetId()
        return pets.firstOrNull { it.id == selectedId } ?: pets.firstOrNull()
    }

    /**
     * An upsert by id. A blank id is replaced with "pet_" plus the first 8 characters of a random
     * UUID. New pets are inserted at the front of the list. The saved pet always becomes the
     * selected pet.
     */
    fun savePet(profile: FeedPetProfile): FeedPetProfile {
        val pets = getPets().toMutableList()
        val idx = pets.indexOfFirst { it.id == profile.id }
        val finalPet = if (profile.id.isBlank()) {
            profile.copy(id = "pet_" + UUID.randomUUID().toString().take(8))
        } else profile

        if (idx >= 0) {
            pets[idx] = finalPet
        } else {
            pets.add(0, finalPet)
        }
        persistPets(pets)
        setSelectedPetId(finalPet.id)
        return finalPet
    }

    /**
     * Deleting an unknown id rewrites the list unchanged. When the selected pet is removed,
     * selection moves to the new first pet, or to "" when none remain.
     */
    fun deletePet(petId: String) {
        val pets = getPets().filter { it.id != petId }
        persistPets(pets)
        if (getSelectedPetId() == petId) {
            setSelectedPetId(pets.firstOrNull()?.id ?: "")
        }
    }

    private fun persistPets(pets: List<FeedPetProfile>) {
        MMKVStore.putString(KEY_PETS, gson.toJson(pets))
    }

    // ── Meal Records & Pantry Deductions ───────────────────────────────────────

    fun getMealLogs(): List<FeedMealLog> {
        val json = MMKVStore.getString(KEY_MEAL_LOGS)
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<FeedMealLog>>() {}.type
        val parsed = try {
            gson.fromJson<List<FeedMealLog>>(json, type)
        } catch (e: Throwable) {
            null
        }
        return (parsed ?: emptyList()).sortedByDescending { it.timestampMs }
    }

    fun getTodayMealLogs(petId: String): List<FeedMealLog> {
        val today = todayKey()
        return getMealLogs().filter { it.petId == petId && it.dayKey == today }
    }

    /**
     * With the default of 3, the accepted keys are today, yesterday and two days ago. A days value
     * of 0 or less gives an empty key set and so an empty result.
     */
    fun getRecentMealLogs(petId: String, days: Int = 3): List<FeedMealLog> {
        val validKeys = (0 until days).map { dayKeyOffset(-it) }.toSet()
        return getMealLogs()
            .filter { it.petId == petId && validKeys.contains(it.dayKey) }
            .sortedByDescending { it.timestampMs }
    }

    /**
     * Only logs that carry a receipt id are included. They are ordered by sync time, or by meal
     * time when syncedAtMs is 0 or less, and cut to the first limit entries.
     */
    fun getSyncedReceipts(limit: Int = 15): List<FeedMealLog> {
        return getMealLogs()
            .filter { !it.syncReceiptId.isBlank() }
            .sortedByDescending { if (it.syncedAtMs > 0L) it.syncedAtMs else it.timestampMs }
            .take(limit)
    }

    /**
     * Records the meal log. If a record already exists for the given pet/day/slot, 
     * it is updated and the pantry is deducted for the delta (incremental consumption).
     */
    fun recordMealAndDeductPantry(log: FeedMealLog): Pair<FeedMealLog, BudgetStore.InventoryItem?> {
        val logs = getMealLogs().toMutableList()
        val idx = logs.indexOfFirst {
            it.petId == log.petId && it.dayKey == log.dayKey && it.slot == log.slot
        }
        
        var prevGrams = 0
        val finalLog = if (idx >= 0) {
            prevGrams = logs[idx].actualGrams
            // The incoming log replaces the stored one but keeps the stored id, so receipts and
            // sync updates that refer to that id still find it.
            val updated = log.copy(id = logs[idx].id)
            logs[idx] = updated
            updated
        } else {
            val inserted = if (log.id.isBlank()) {
                log.copy(id = "meal_" + UUID.randomUUID().toString().take(8))
            } else log
            logs.add(0, inserted)
            inserted
        }
        // The log is saved before inventory is touched, so a failure in BudgetStore does not lose
        // the meal record.
        persistMealLogs(logs)

        // Calculate the delta needed for deduction (e.g. logging was updated from 10g to 22g, deduct 12g)
        val deltaDeduction = (finalLog.actualGrams - prevGrams).coerceAtLeast(0)

        val pet = getPets().firstOrNull { it.id == finalLog.petId }

        var affectedInventory: BudgetStore.InventoryItem? = null
        if (deltaDeduction > 0) {
            // This is null when the pet id matches no stored pet. It is still passed to
            // BudgetStore as is.
            val linkedInvId = pet?.linkedInventoryId
            affectedInventory = BudgetStore.deductInventoryGrams(linkedInvId, deltaDeduction.toDouble())
        }

        return Pair(finalLog, affectedInventory)
    }

    /**
     * Only the log with this id changes. An unknown id writes the list back unchanged, now sorted
     * newest first.
     */
    fun markMealSynced(logId: String, receiptId: String, syncedAtMs: Long) {
        val updated = getMealLogs().map {
            if (it.id == logId) it.copy(syncStatus = "SYNCED", syncReceiptId = receiptId, syncedAtMs = syncedAtMs)
            else it
        }
        persistMealLogs(updated)
    }

    private fun persistMealLogs(logs: List<FeedMealLog>) {
        MMKVStore.putString(KEY_MEAL_LOGS, gson.toJson(logs))
    }

    // ── Transition Plans ───────────────────────────────────────────────────────

    fun getTransitionPlan(petId: String): FoodTransitionPlan? {
        return loadTransitionPlans()[petId]
    }

    /**
     * Saving replaces any earlier plan for the same pet, because plans are keyed by petId.
     */
    fun saveTransitionPlan(plan: FoodTransitionPlan) {
        val plans = loadTransitionPlans().toMutableMap()
        plans[plan.petId] = plan
        persistTransitionPlans(plans)
    }

    /**
     * Logs for a pet with no entry give an empty list. Results are ordered newest first by
     * timestampMs, not by dayIndex.
     */
    fun getTransitionLogs(petId: String): List<TransitionDayLog> {
        val logsMap = loadTransitionLogs()
        return (logsMap[petId] ?: emptyList()).sortedByDescending { it.timestampMs }
    }

    /**
     * The day log is stored first and then the plan's progress is advanced. With no plan for the
     * pet, only the log is kept.
     */
    fun addTransitionDayLog(petId: String, log: TransitionDayLog, nextDayIndex: Int) {
        val logsMap = loadTransitionLogs().toMutableMap()
        val list = (logsMap[petId] ?: emptyList()).toMutableList()
        list.add(0, log)
        logsMap[petId] = list
        persistTransitionLogs(logsMap)

        // Update plan progress
        val plan = getTransitionPlan(petId)
        if (plan != null) {
            saveTransitionPlan(plan.copy(
                currentDayIndex = nextDayIndex.coerceIn(1, plan.totalDays),
                updatedAtMs = log.timestampMs
            ))
        }
    }

    /**
     * Uses the same blank and parse-failure handling as getPets, returning an empty map in both
     * cases.
     */
    private fun loadTransitionPlans(): Map<String, FoodTransitionPlan> {
        val json = MMKVStore.getString(KEY_TRANSITION_PLANS)
        if (json.isBlank()) return emptyMap()
        val type = object : TypeToken<Map<String, FoodTransitionPlan>>() {}.type
        return try {
            gson.fromJson<Map<String, FoodTransitionPlan>>(json, type) ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    private fun persistTransitionPlans(plans: Map<String, FoodTransitionPlan>) {
        MMKVStore.putString(KEY_TRANSITION_PLANS, gson.toJson(plans))
    }

    private fun loadTransitionLogs(): Map<String, List<TransitionDayLog>> {
        val json = MMKVStore.getString(KEY_TRANSITION_LOGS)
        if (json.isBlank()) return emptyMap()
        val type = object : TypeToken<Map<String, List<TransitionDayLog>>>() {}.type
        return try {
            gson.fromJson<Map<String, List<TransitionDayLog>>>(json, type) ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    private fun persistTransitionLogs(logs: Map<String, List<TransitionDayLog>>) {
        MMKVStore.putString(KEY_TRANSITION_LOGS, gson.toJson(logs))
    }

    // ── Demo Data Cleaning ─────────────────────────────────────────────────────

    fun hasDemoData(): Boolean {
        val pets = getPets()
        if (pets.any { it.isDemo }) return true
        
        val logs = getMealLogs()
        if (logs.any { it.isDemo }) return true

        val plans = loadTransitionPlans()
        if (plans.values.any { it.isDemo }) return true

        return false
    }

    /**
     * Each collection is filtered and rewritten on its own. The final "cleared" marker stops
     * ensureStarterSeeded from adding demo data back.
     */
    fun clearDemoData() {
        // Clear pets
        val remainingPets = getPets().filter { !it.isDemo }
        persistPets(remainingPets)
        // Selection moves to the first remaining pet, or to "", only when the selected pet was
        // removed, as in deletePet.
        val selectedId = getSelectedPetId()
        if (remainingPets.none { it.id == selectedId }) {
            setSelectedPetId(remainingPets.firstOrNull()?.id ?: "")
        }

        // Clear logs
        val remainingLogs = getMealLogs().filter { !it.isDemo }
        persistMealLogs(remainingLogs)

        // Clear plans
        val remainingPlans = loadTransitionPlans().filter { !it.value.isDemo }
        persistTransitionPlans(remainingPlans)
        val validPetIds = remainingPlans.keys
        // Transition logs are kept only for pets that still have a non-demo plan. Logs of any pet
        // without a plan are dropped as well.
        val remainingLogsMap = loadTransitionLogs().filterKeys { validPetIds.contains(it) }
        persistTransitionLogs(remainingLogsMap)

        MMKVStore.putString(KEY_SEED_STATE, "cleared")
    }
}
