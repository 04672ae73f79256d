/*
 * Holds the latest coin balance and usage figures as process-wide state that only update and
 * applyGrant can change, and calls each registered listener after every change. update replaces
 * every figure and clears pendingGrantAmount. applyGrant changes only the balance, zeroes earned
 * and spent, and keeps the grant amount until the next update.
 */
package com.meltano.link

/**
 * Singleton that holds coin state in memory and notifies listeners when it changes.
 */
object CoinState {

    var balance = 0
        private set
    var lastEarned = 0
        private set
    var lastSpent = 0
        private set
    var pendingGrantAmount = 0
        private set

    /**
     * usagePct and usageLimit hold -1 until the first update supplies values.
     */
    var usagePct = -1
        private set
    var usageCount = 0
        private set
    var usageLimit = -1
        private set

    private val listeners = mutableListOf<() -> Unit>()

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    fun update(balance: Int, earned: Int, spent: Int, pct: Int, count: Int, limit: Int) {
        this.balance        = balance
        this.lastEarned     = earned
        this.lastSpent      = spent
        this.usagePct       = pct
        this.usageCount     = count
        this.usageLimit     = limit
        this.pendingGrantAmount = 0
        notifyListeners()
    }

    /** Optimistic grant — updates balance and records the pending grant amount. */
    fun applyGrant(newBalance: Int, grantAmount: Int) {
        balance           = newBalance
        lastEarned        = 0
        lastSpent         = 0
        pendingGrantAmount = grantAmount
        notifyListeners()
    }

    private fun notifyListeners() {
        // A copy of the listener list is iterated, so a listener can add or remove listeners
        // during notification without breaking the loop.
        listeners.toList().forEach { it() }
    }
}
