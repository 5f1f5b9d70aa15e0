/*
 * Dismisses the add-domain dialog with no repository call, resetting the same state that
 * AddDomainHandler resets after a successful add.
 */
package com.renlebex.app.ui

import androidx.compose.runtime.MutableState

// Closes the add-domain dialog and clears its inputs.
internal class DismissAddDomainHandler(
    private val showAddDomainDialog: MutableState<Boolean>,
    private val newDomainInput: MutableState<String>,
    private val newRegistrarInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showAddDomainDialog.value = false
        // Clearing both inputs means reopening the dialog starts blank.
        newDomainInput.value = ""
        newRegistrarInput.value = ""
    }
}
