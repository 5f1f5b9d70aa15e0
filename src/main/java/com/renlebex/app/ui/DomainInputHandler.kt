/*
 * Stores each edit untouched in the domain input; trimming waits until AddDomainHandler submits
 * it.
 */
package com.renlebex.app.ui

import androidx.compose.runtime.MutableState

internal class DomainInputHandler(
    private val newDomainInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        newDomainInput.value = it
    }
}
