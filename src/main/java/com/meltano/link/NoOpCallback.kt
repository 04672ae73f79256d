/*
 * A shared callback that does nothing, for use wherever a () -> Unit is required.
 */
package com.meltano.link

internal object NoOpCallback : () -> Unit { override fun invoke() {} }
