/*
 * Calls the roles handlers directly on mutableStateOf holders, with RoleRepository over APIClient
 * against MeshServer. A device is first registered through the magic-link calls so that a selected
 * device exists. Then one valid add, one blank-domain add and a dismiss are judged by the state
 * values they leave.
 */
package com.renlebex.app.ui

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.renlebex.app.api.APIClient
import com.renlebex.app.data.Domain
import com.renlebex.app.data.RoleRepository
import com.renlebex.app.models.Device
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.MeshServer
import java.net.URL

// The roles handlers (another version's; no screen holds them) with RoleRepository against the mesh stub.
@RunWith(RobolectricTestRunner::class)
class RolesHandlersTest {
    private val mesh = MeshServer()
    private val api = APIClient()
    private val domainIn = mutableStateOf("")
    private val registrarIn = mutableStateOf("")
    private val selected = mutableStateOf<Device?>(null)
    private val domains = mutableStateOf(listOf<Domain>())
    private val dialog = mutableStateOf(true)
    private val error = mutableStateOf<String?>(null)

    @After fun tearDown() {
        mesh.stop()
        // Lets Compose's global snapshot observer (on the main looper) take these state writes;
        // left pending, later Compose tests in this JVM never get idle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * runBlocking hands the handler its own scope and returns only after the coroutines launched
     * in it finish, so the assertions after add() see the results.
     */
    private fun add() = runBlocking {
        AddDomainHandler(this, RoleRepository(api), domainIn, registrarIn, selected, domains, dialog, error).invoke()
    }

    @Test fun addRefuseAndDismiss() {
        APIClient.baseUrl = "http://127.0.0.1:${mesh.start()}/"
        selected.value = runBlocking {
            api.sendMagicLink("gus@example.com")
            URL(mesh.mail["gus@example.com"]).readText()
            // The token is asserted non-null with !!, so the link must be opened before polling or
            // this throws.
            api.createDeviceToken(api.pollMagicLink("gus@example.com").token!!)
            api.registerDevice("phone")
        }
        // The stored Domain has both values trimmed, even though the inputs were given with
        // spaces.
        DomainInputHandler(domainIn).invoke("  shop.example  ")
        RegistrarInputHandler(registrarIn).invoke(" acme ")
        add()
        assertEquals(listOf(Domain("shop.example", "acme", selected.value!!.id)), domains.value)
        assertEquals(listOf(false, "", "", null), listOf(dialog.value, domainIn.value, registrarIn.value, error.value))

        dialog.value = true
        domainIn.value = "   "
        registrarIn.value = "acme"
        add()
        // A blank domain closes the dialog and sets error, but it keeps both inputs and adds
        // nothing, unlike a success, which clears the inputs and error.
        assertEquals("Add domain failed: domain is required", error.value)
        assertEquals(listOf(false, "   ", "acme"), listOf(dialog.value, domainIn.value, registrarIn.value))
        assertEquals(1, domains.value.size)

        dialog.value = true
        DismissAddDomainHandler(dialog, domainIn, registrarIn).invoke()
        assertFalse(dialog.value)
        assertEquals(listOf("", ""), listOf(domainIn.value, registrarIn.value))
    }
}
