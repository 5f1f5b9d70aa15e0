package com.renlebex.app.ui

import androidx.compose.runtime.MutableState
import com.renlebex.app.data.Domain
import com.renlebex.app.data.RoleRepository
import com.renlebex.app.models.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Adds the entered domain, reloads the domain list and closes the dialog.
internal class AddDomainHandler(
    private val scope: CoroutineScope,
    private val repo: RoleRepository,
    private val newDomainInput: MutableState<String>,
    private val newRegistrarInput: MutableState<String>,
    private val selectedDevice: MutableState<Device?>,
    private val domains: MutableState<List<Domain>>,
    private val showAddDomainDialog: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // Inputs are trimmed before the repository call, so surrounding whitespace never
                // reaches the stored domain or registrar.
                // A missing selected device passes a null id rather than skipping the add.
                repo.addDomain(newDomainInput.value.trim(), newRegistrarInput.value.trim(), selectedDevice.value?.id)
                // The list is reloaded from the repository only after the add succeeds.
                domains.value = repo.listDomains()
                showAddDomainDialog.value = false
                // Inputs are cleared only on success; a failure keeps them, though the dialog
                // still closes.
                newDomainInput.value = ""
                newRegistrarInput.value = ""
            } catch (e: Exception) {
                errorMsg.value = "Add domain failed: ${e.message}"
                // The dialog also closes on failure, so the error message shows outside it.
                showAddDomainDialog.value = false
            }
        }
    }
}
