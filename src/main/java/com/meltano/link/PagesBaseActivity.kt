package com.meltano.link

import android.os.Bundle

/**
 * PagesBaseActivity
 *
 * onCreate() flow:
 *   beforeLaunch()
 *   super.onCreate()
 *   afterLaunch()
 *
 * onDestroy() flow:
 *   super.onDestroy()
 *   onClose()
 */
abstract class PagesBaseActivity : BaseActivity() {

    /**
     * Override để chạy code trước super.onCreate().
     */
    protected open fun beforeLaunch() {}

    /**
     * Override để chạy code sau super.onCreate().
     */
    protected open fun afterLaunch() {}

    // PagesBaseActivity chèn beforeLaunch/afterLaunch quanh onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before BaseActivity.onCreate, so anything it prepares is already in place when that
        // runs.
        beforeLaunch()
        super.onCreate(savedInstanceState)
        afterLaunch()
    }
    protected open fun onClose(){}
    override fun onDestroy() {
        // onClose runs only after super.onDestroy has finished.
        super.onDestroy()
        onClose()
    }
}
