/*
 * Hosts a wallet page and an economy page in a ViewPager2 with swiping turned off, switched by two
 * text tabs with a sliding highlight pill. onCreate builds the API client, themes the toolbar, and
 * wires the adapter and tab clicks. It then waits for the first layout pass before placing the
 * pill, because the pill's width and position come from the tab container's measured width.
 * selectTab keeps tab colours, pill geometry and the current page in step.
 */
package com.meltano.link

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.PathInterpolator
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

class CoinDashboardActivity : PagesBaseActivity() {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException. It is
     * public, so other classes can read this same instance.
     */
    lateinit var sharedApiClient: ApiClient

    private lateinit var viewPager: ViewPager2
    private lateinit var tabPill: View
    private lateinit var tabWallet: TextView
    private lateinit var tabEconomy: TextView

    /**
     * Only paints the window background with the page colour; the rest of the theming is done by
     * applyTheme once the layout is set.
     */
    override fun beforeLaunch() = applyThemeWindow()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coin_dashboard)
        sharedApiClient = makeApiClient()
        applyTheme()

        viewPager  = findViewById(R.id.viewPager)
        tabPill    = findViewById(R.id.tabPill)
        tabWallet  = findViewById(R.id.tabWallet)
        tabEconomy = findViewById(R.id.tabEconomy)

        // Position 0 is the wallet and any other position the economy page; these indices must
        // match the ones the tabs pass to selectTab.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            override fun createFragment(position: Int): Fragment =
                if (position == 0) WalletFragment() else EconomyFragment()
        }
        viewPager.isUserInputEnabled = false // pages change only through the tabs

        tabWallet.setOnClickListener { selectTab(0) }
        tabEconomy.setOnClickListener { selectTab(1) }

        // Position pill after layout pass so parent.width is correct
        (tabPill.parent as View).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                // The listener removes itself first, so the initial placement happens once rather
                // than on every later layout pass.
                override fun onGlobalLayout() {
                    (tabPill.parent as View).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    selectTab(0, animate = false)
                }
            }
        )

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }

    /**
     * Works in whole pixels of the pill's parent. With a parent width of 1080, the pill becomes
     * 540 wide and index 1 puts it at x 540; an odd width such as 1081 also gives 540 through
     * integer division. Before layout the width is 0, which is why onCreate defers the first call.
     */
    fun selectTab(index: Int, animate: Boolean = true) {
        val textColor = ThemeManager.colorText(this)
        val inactiveColor = AvanTheme.paper
        tabWallet.setTextColor(if (index == 0) textColor else inactiveColor)
        tabEconomy.setTextColor(if (index == 1) textColor else inactiveColor)

        val parentWidth = (tabPill.parent as View).width
        val targetX     = (index * (parentWidth / 2)).toFloat()

        if (animate) {
            // Pill spans half the container, then slides to the selected tab
            tabPill.layoutParams = tabPill.layoutParams.also {
                it.width = parentWidth / 2
            }
            // Starting from the current translationX lets a tap during a running slide continue
            // from where the pill is.
            ValueAnimator.ofFloat(tabPill.translationX, targetX).apply {
                duration = 380
                // This curve starts fast and eases slowly into the target.
                interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
                addUpdateListener { tabPill.translationX = it.animatedValue as Float }
                start()
            }
            viewPager.setCurrentItem(index, true)
        } else {
            // Without animation the pill and page jump straight to the target, as used for the
            // first placement after layout.
            tabPill.layoutParams = tabPill.layoutParams.also {
                it.width = parentWidth / 2
            }
            tabPill.translationX = targetX
            viewPager.setCurrentItem(index, false)
        }
    }

    private fun applyThemeWindow() {
        window.decorView.setBackgroundColor(ThemeManager.bgPage(this))
    }

    /**
     * Repaints the decor view, toolbar, title and back arrow with the current theme colours and
     * sets the title typeface.
     */
    private fun applyTheme() {
        val bgPage  = ThemeManager.bgPage(this)
        val txtMain = ThemeManager.colorText(this)

        window.decorView.setBackgroundColor(bgPage)
        findViewById<View>(R.id.toolbarContainer).setBackgroundColor(bgPage)

        findViewById<TextView>(R.id.tvTitle).also {
            it.setTextColor(txtMain)
            it.typeface = ThemeManager.getTitleTypeface(this)
        }

        findViewById<ImageButton>(R.id.btnBack).setColorFilter(txtMain)
    }
}
