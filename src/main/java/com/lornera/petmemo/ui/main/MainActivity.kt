/*
 * Hosts three tab fragments in one container and switches between them from a bottom bar, hiding
 * and showing fragments instead of replacing them, so each keeps its state. onCreate seeds the
 * feed plan store, applies system bar insets and binds each tab view from the TABS table. It then
 * opens the feed tab or restores the saved tab id. Every tab change goes through switchTab, which
 * updates the fragments, currentTabId and the bar's selection together.
 */
package com.lornera.petmemo.ui.main

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.budget.BudgetMineFragment
import com.lornera.petmemo.ui.feed.FeedWorkbenchFragment
import com.lornera.petmemo.ui.feed.PantryLedgerFragment
import com.lornera.petmemo.ui.widget.BottomNavTabView
import com.lornera.petmemo.util.FeedPlanStore
import com.lornera.petmemo.util.SystemBars

class MainActivity : AppCompatActivity() {

    /**
     * Id of the tab last switched to. It is saved under KEY_TAB_ID and checked by switchTab to
     * skip repeat selections.
     */
    private var currentTabId = R.id.tab_feed

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        FeedPlanStore.ensureStarterSeeded()
        setContentView(R.layout.activity_main)

        SystemBars.applySystemBarInsets(findViewById<View>(R.id.fragment_container), top = true, usePadding = true)
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.bottom_nav_bar), bottom = true, usePadding = true)

        for (tab in TABS) {
            findViewById<BottomNavTabView>(tab.id).apply {
                bind(tab.iconRes, getString(tab.labelRes))
                setOnClickListener { switchTab(tab.id) }
            }
        }

        if (savedInstanceState == null) {
            switchTab(R.id.tab_feed)
        } else {
            // On recreation the fragment manager restores the added fragments with their hidden or
            // shown state, so only the bar's selection needs setting here.
            val savedTab = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_feed)
            // An unknown saved id falls back to the feed tab.
            currentTabId = if (TABS.any { it.id == savedTab }) savedTab else R.id.tab_feed
            updateNavSelection(currentTabId)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    /**
     * Ids not in TABS are ignored, because tagFor returns null and switchTab stops there.
     */
    fun selectTab(tabId: Int) {
        switchTab(tabId)
    }

    private fun switchTab(tabId: Int) {
        val targetTag = tagFor(tabId) ?: return
        val targetFragment = supportFragmentManager.findFragmentByTag(targetTag)
        // Both checks are needed: tapping the active tab does nothing, but a fragment that exists
        // while hidden is still shown.
        val alreadyShowing = targetFragment != null &&
            targetFragment.isVisible &&
            currentTabId == tabId

        if (alreadyShowing) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        // Tabs never opened have no fragment yet and are skipped.
        ALL_TAGS.forEach { tag ->
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            if (fragment != null && fragment != targetFragment) {
                transaction.hide(fragment)
            }
        }

        if (targetFragment == null) {
            transaction.add(R.id.fragment_container, createFragment(tabId), targetTag)
        } else {
            transaction.show(targetFragment)
        }
        // commit() schedules the transaction instead of running it at once.
        transaction.commit()

        currentTabId = tabId
        updateNavSelection(tabId)
    }

    private fun updateNavSelection(selectedTabId: Int) {
        TABS.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).isSelected = tab.id == selectedTabId
        }
    }

    private fun createFragment(tabId: Int): Fragment {
        // switchTab checks the id through tagFor first, so this error cannot occur from that path.
        return TABS.firstOrNull { it.id == tabId }?.factory?.invoke()
            ?: error("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? = TABS.firstOrNull { it.id == tabId }?.tag

    private data class Tab(
        val id: Int,
        val tag: String,
        val iconRes: Int,
        val labelRes: Int,
        val factory: () -> Fragment
    )

    companion object {
        private val TABS = listOf(
            Tab(R.id.tab_feed, "tag_feed", R.drawable.ic_tab_home, R.string.tab_feed, { FeedWorkbenchFragment() }),
            Tab(R.id.tab_pantry, "tag_pantry", R.drawable.ic_tab_caps, R.string.tab_pantry, { PantryLedgerFragment() }),
            Tab(R.id.tab_mine, "tag_mine", R.drawable.ic_tab_mine, R.string.tab_mine, { BudgetMineFragment() })
        )
        private val ALL_TAGS = TABS.map { it.tag }
        private const val KEY_TAB_ID = "key_tab_id"
    }
}
