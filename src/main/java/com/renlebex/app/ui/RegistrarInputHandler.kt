/*
 * Stores each edit untouched in the registrar input; AddDomainHandler trims it only on submit.
 */
package com.renlebex.app.ui

import androidx.compose.runtime.MutableState

internal class RegistrarInputHandler(
    private val newRegistrarInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        newRegistrarInput.value = it
    }
}
