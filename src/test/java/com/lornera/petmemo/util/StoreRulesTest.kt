/*
 * Robolectric tests that drive FeedPlanStore and BudgetStore only through their public calls, then
 * read the results back and assert on them. They cover demo seeding and clearing, pet selection,
 * meal logging with pantry deduction, inventory days remaining, shopping and bills, month
 * arithmetic, caps, repeats and the fund. The helpers pet, meal and millis build fixtures so each
 * test only states the numbers it checks.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.FeedMealLog
import com.lornera.petmemo.data.FeedPetProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/**
 * Robolectric provides the Android framework classes that the stores reach, so these tests run on
 * the plain JVM.
 */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to back-date inventory open dates.
     */
    private val day = 86_400_000L

    /**
     * The id doubles as the name. Only the linked inventory id varies, and it decides which pantry
     * item a meal draws from.
     */
    private fun pet(id: String, inventoryId: String = "") =
        FeedPetProfile(id, id, "CAT", "", 4.0, 24, "ADULT_NEUTERED", linkedInventoryId = inventoryId)

    /**
     * Every meal is keyed to today's date, so two calls with the same slot target the same log.
     * The grams argument is the amount that drives pantry deduction.
     */
    private fun meal(slot: String, grams: Int, at: Long, petId: String = "a") =
        FeedMealLog("", petId, FeedPlanStore.todayKey(), slot, 20, grams, 0, "NORMAL", "", at)

    /**
     * Calendar months are zero-based, so 2 means March. Setting noon keeps the instant well away
     * from the day's edges.
     */
    private fun millis(year: Int, month: Int, dayOfMonth: Int) =
        Calendar.getInstance().apply { set(year, month, dayOfMonth, 12, 0, 0) }.timeInMillis

    @Test
    fun seedingRunsOnceAndClearedDemoDataStaysCleared() {
        // The first seeding adds two demo pets in this order. The inventory size is captured to
        // prove that a later seeding adds nothing.
        FeedPlanStore.ensureStarterSeeded()
        val inventory = BudgetStore.getInventory().size
        assertEquals(listOf("pet_demo_nuomi", "pet_demo_doubao"), FeedPlanStore.getPets().map { it.id })
        assertTrue(FeedPlanStore.hasDemoData())
        FeedPlanStore.savePet(pet("mine"))
        FeedPlanStore.savePet(pet("other"))
        FeedPlanStore.setSelectedPetId("mine")

        // A second seeding must not reseed. The count of 4 is the two demo pets plus the two saved
        // pets.
        FeedPlanStore.ensureStarterSeeded()
        assertEquals(inventory, BudgetStore.getInventory().size)
        assertEquals(4, FeedPlanStore.getPets().size)

        FeedPlanStore.clearDemoData()
        assertFalse(FeedPlanStore.hasDemoData())
        // The remaining pets come back newest first, the reverse of their save order, and the
        // user's chosen selection survives the clear.
        assertEquals(listOf("other", "mine"), FeedPlanStore.getPets().map { it.id })
        assertEquals("mine", FeedPlanStore.getSelectedPetId())
        assertNull(FeedPlanStore.getTransitionPlan("pet_demo_nuomi"))
        assertTrue(FeedPlanStore.getTransitionLogs("pet_demo_nuomi").isEmpty())
        assertTrue(FeedPlanStore.getMealLogs().none { it.isDemo })
        // Once demo data is cleared it stays cleared, and seeding does not bring it back.
        FeedPlanStore.ensureStarterSeeded()
        assertEquals(2, FeedPlanStore.getPets().size)
    }

    @Test
    fun deletingTheSelectedPetMovesSelectionToTheFirstLeft() {
        FeedPlanStore.savePet(pet("a"))
        FeedPlanStore.savePet(pet("b"))
        FeedPlanStore.savePet(pet("c"))
        // Saving a pet selects it, so the last one saved, c, is selected.
        assertEquals("c", FeedPlanStore.getSelectedPetId())
        FeedPlanStore.deletePet("a")
        assertEquals("c", FeedPlanStore.getSelectedPetId())
        // Deleting the selected pet moves the selection to the first pet left in list order.
        // Deleting an unselected one leaves the selection alone.
        FeedPlanStore.deletePet("c")
        assertEquals("b", FeedPlanStore.getSelectedPetId())
        FeedPlanStore.deletePet("b")
        // With no pets left, the selection becomes the empty string and getSelectedPet returns
        // null.
        assertEquals("", FeedPlanStore.getSelectedPetId())
        assertNull(FeedPlanStore.getSelectedPet())
    }

    @Test
    fun mealsDeductOnlyTheIncreaseAndReceiptsSortBySyncTime() {
        val item = BudgetStore.addInventory("kibble", 1000.0, 50.0)!!
        FeedPlanStore.savePet(pet("a", item.id))
        // Stock starts at 1000 g. The first breakfast of 10 g leaves 990.
        val first = FeedPlanStore.recordMealAndDeductPantry(meal("BREAKFAST", 10, 1_000L)).first
        // Logging breakfast again replaces the same log (same id) and deducts only the increase of
        // 12 g, so 990 becomes 978.
        val again = FeedPlanStore.recordMealAndDeductPantry(meal("BREAKFAST", 22, 2_000L))
        assertEquals(first.id, again.first.id)
        assertEquals(978.0, again.second!!.packageAmount, 0.0)
        // A smaller amount deducts nothing, returns no inventory item and leaves 978.
        assertNull(FeedPlanStore.recordMealAndDeductPantry(meal("BREAKFAST", 5, 3_000L)).second)
        assertEquals(978.0, BudgetStore.getInventory().single().packageAmount, 0.0)

        val lunch = FeedPlanStore.recordMealAndDeductPantry(meal("LUNCH", 20, 4_000L)).first
        val dinner = FeedPlanStore.recordMealAndDeductPantry(meal("DINNER", 20, 9_000L)).first
        FeedPlanStore.recordMealAndDeductPantry(meal("SNACK", 5, 5_000L))
        // The snack is never synced, so it must not appear among the receipts.
        FeedPlanStore.markMealSynced(first.id, "R1", 8_000L)
        FeedPlanStore.markMealSynced(lunch.id, "R2", 6_000L)
        FeedPlanStore.markMealSynced(dinner.id, "R3", 0L)
        // The expected order puts the dinner synced at 0 first, then R1 at 8000, then R2 at 6000.
        // A limit of 2 keeps the first two.
        assertEquals(listOf("R3", "R1", "R2"), FeedPlanStore.getSyncedReceipts().map { it.syncReceiptId })
        assertEquals(listOf("R3", "R1"), FeedPlanStore.getSyncedReceipts(2).map { it.syncReceiptId })
    }

    @Test
    fun inventoryRemainDaysAndDeduction() {
        // A blank name or a zero daily use is rejected with null.
        assertNull(BudgetStore.addInventory(" ", 100.0, 10.0))
        assertNull(BudgetStore.addInventory("treats", 100.0, 0.0))
        val now = System.currentTimeMillis()
        // 2000 g at 100 g a day lasts 20 days. Opened 3.5 days ago, the 3 whole days elapsed leave
        // 17.
        val opened = BudgetStore.InventoryItem("x", "x", 2000.0, 100.0, now - 3 * day - day / 2)
        assertEquals(17, BudgetStore.remainDays(opened))
        // An open date in the future counts no elapsed days, so the result is 20. A single day's
        // stock minus 3 elapsed days is clamped to 0.
        assertEquals(20, BudgetStore.remainDays(opened.copy(openDate = now + 5 * day)))
        assertEquals(0, BudgetStore.remainDays(opened.copy(packageAmount = 100.0)))

        val litter = BudgetStore.addInventory("猫砂", 500.0, 20.0)!!
        val food = BudgetStore.addInventory("主食罐头", 300.0, 75.0)!!
        BudgetStore.addInventory("零食", 200.0, 10.0)
        // Called with no id, the deduction is expected to land on the food item rather than the
        // litter or the third item, leaving it at 150.
        assertEquals(food.id, BudgetStore.deductInventoryGrams(null, 150.0)!!.id)
        // Deducting 400 from 150 clamps at 0 instead of going negative.
        assertEquals(0.0, BudgetStore.deductInventoryGrams(food.id, 400.0)!!.packageAmount, 0.0)
        assertEquals(450.0, BudgetStore.deductInventoryGrams(litter.id, 50.0)!!.packageAmount, 0.0)
        // A zero amount and an unknown id both return null.
        assertNull(BudgetStore.deductInventoryGrams(litter.id, 0.0))
        assertNull(BudgetStore.deductInventoryGrams("missing", 10.0))
    }

    @Test
    fun shoppingBoughtWithBillUndoAndNewPack() {
        val plain = BudgetStore.addShopping("牵引绳")!!
        // Marking an item bought with no price returns no bill. The item still moves to
        // bought-recent with a null billId.
        assertNull(BudgetStore.markShoppingBought(plain.id))
        assertNull(BudgetStore.getShoppingBoughtRecent().single().billId)
        assertTrue(BudgetStore.getBills().isEmpty())

        val item = BudgetStore.addInventory("猫粮", 2000.0, 50.0, System.currentTimeMillis() - 10 * day)!!
        val restock = BudgetStore.addShoppingFromInventory(item.id, "猫粮补货")!!
        assertEquals(item.id, restock.fromInventoryId)
        // A price of 120 records a SUPPLY bill this month. Opening a new pack resets the open date
        // to now, so 2000 / 50 gives 40 days instead of 30.
        val bill = BudgetStore.markShoppingBought(restock.id, 120.0, openNewInventoryPack = true)!!
        assertEquals(listOf(bill), BudgetStore.getBillsInCategoryThisMonth(BudgetCategory.SUPPLY))
        assertEquals(40, BudgetStore.remainDays(BudgetStore.getInventory().single()))

        // Undo deletes the linked bill and returns the item to pending. A second undo finds
        // nothing and returns false.
        assertTrue(BudgetStore.undoShoppingBought(restock.id))
        assertTrue(BudgetStore.getBills().isEmpty())
        assertFalse(BudgetStore.undoShoppingBought(restock.id))
        assertEquals(listOf("猫粮补货"), BudgetStore.getShoppingPending().map { it.title })
    }

    @Test
    fun monthsCapsAndShares() {
        // Months are zero-based, and shifting across December or January wraps the year.
        assertEquals(2025 to 0, BudgetStore.shiftMonth(2024, 11, 1))
        assertEquals(2023 to 11, BudgetStore.shiftMonth(2024, 0, -1))
        assertEquals("2024年1月", BudgetStore.formatViewingMonth(2024, 0))

        BudgetStore.addBill(100.0, BudgetCategory.FOOD, millis(2024, 2, 10), "a")
        BudgetStore.addBill(100.0, BudgetCategory.MED, millis(2024, 2, 11), "b")
        BudgetStore.addBill(100.0, BudgetCategory.SUPPLY, millis(2024, 2, 31), "c")
        BudgetStore.addBill(999.0, BudgetCategory.FOOD, millis(2024, 3, 1), "april")
        val grouped = BudgetStore.billsGroupedByPeriod(2024, 2)
        // Days 10, 11 and 31 land one each in the MonthPeriod values in declaration order. The
        // April bill is excluded.
        assertEquals(listOf("a", "b", "c"), BudgetStore.MonthPeriod.values().map { grouped.getValue(it).single().note })
        assertEquals(300.0, BudgetStore.spentInMonth(2024, 2), 0.0)
        // Each 100 of 300 gives 33.3, which becomes 33. The shares sum to 99 and are not adjusted
        // to reach 100.
        assertEquals(mapOf(BudgetCategory.FOOD to 33, BudgetCategory.MED to 33, BudgetCategory.SUPPLY to 33, BudgetCategory.OTHER to 0),
            BudgetStore.categorySharePercents(2024, 2))
        // A month with no bills yields all zeros rather than dividing by a zero total.
        assertTrue(BudgetStore.categorySharePercents(2024, 5).values.all { it == 0 })

        val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.timeInMillis
        BudgetStore.addBill(40.0, BudgetCategory.OTHER, lastMonth, "last")
        BudgetStore.addBill(7.0, BudgetCategory.OTHER, System.currentTimeMillis(), "now")
        // Only last month's 40 counts. Today's 7 is outside that range.
        assertEquals(40.0, BudgetStore.spentInPreviousCalendarMonth(), 0.0)
        BudgetStore.clearBillsInCurrentMonth()
        // Clearing the current month removes only the bill from the current calendar month.
        assertEquals(listOf("last", "c", "b", "a", "april").sorted(), BudgetStore.getBills().map { it.note }.sorted())

        assertEquals(600.0, BudgetStore.getAllCaps().getValue(BudgetCategory.FOOD), 0.0)
        BudgetStore.setCap(BudgetCategory.MED, 250.0)
        assertEquals(250.0, BudgetStore.getCap(BudgetCategory.MED), 0.0)
        // A zero cap and a negative month budget both throw. The failed set leaves the cap at 250.
        assertTrue(runCatching { BudgetStore.setCap(BudgetCategory.MED, 0.0) }.isFailure)
        assertTrue(runCatching { BudgetStore.setMonthBudget(-1.0) }.isFailure)
        assertEquals(250.0, BudgetStore.getCap(BudgetCategory.MED), 0.0)
    }

    @Test
    fun repeatsArePaidPerMonthAndFundNeverGoesNegative() {
        // The title is stored trimmed. The list is ordered by day of month, 1 before 5.
        val insurance = BudgetStore.addRepeat(" 保险 ", 5, 60.0, BudgetCategory.MED)
        BudgetStore.addRepeat("猫砂订阅", 1, 40.0, BudgetCategory.SUPPLY)
        assertEquals(listOf("猫砂订阅", "保险"), BudgetStore.getRepeats().map { it.title })
        BudgetStore.setRepeatPaid(insurance.id, 2024, 2, true)
        assertTrue(BudgetStore.isRepeatPaid(insurance.id, 2024, 2))
        assertFalse(BudgetStore.isRepeatPaid(insurance.id, 2024, 3))
        // In March the insurance is paid, leaving only 40 unpaid. In April both are unpaid,
        // totalling 100.
        assertEquals(40.0, BudgetStore.repeatsUnpaidTotalInMonth(2024, 2), 0.0)
        assertEquals(100.0, BudgetStore.repeatsUnpaidTotalInMonth(2024, 3), 0.0)
        BudgetStore.setRepeatPaid(insurance.id, 2024, 2, false)
        assertEquals(100.0, BudgetStore.repeatsUnpaidTotalInMonth(2024, 2), 0.0)
        BudgetStore.setRepeatPaid(insurance.id, 2024, 2, true)
        // Deleting a repeat also drops its paid marks.
        BudgetStore.deleteRepeat(insurance.id)
        assertFalse(BudgetStore.isRepeatPaid(insurance.id, 2024, 2))

        BudgetStore.depositFund(100.0, " 存 ")
        // A withdrawal above the 100 balance is refused with null and records no transaction.
        assertNull(BudgetStore.withdrawFund(100.01, "x"))
        assertEquals(1, BudgetStore.getFundTx().size)
        // Withdrawing the full balance with a blank note leaves 0 and records a MED bill carrying
        // a default note.
        BudgetStore.withdrawFund(100.0, " ", recordAsMedBill = true)!!
        assertEquals(0.0, BudgetStore.getFundBalance(), 0.0)
        assertEquals(listOf("备用金取出"), BudgetStore.getBillsInCategoryThisMonth(BudgetCategory.MED).map { it.note })
        // A zero deposit throws.
        assertTrue(runCatching { BudgetStore.depositFund(0.0, "") }.isFailure)
    }
}
