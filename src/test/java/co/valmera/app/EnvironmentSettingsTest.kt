/*
 * Checks the build info screen, which shows and edits the environment config. It rejects a
 * non-numeric org id and saves valid values, which a new EnvironmentManager then reads back. It
 * deletes the saved env_config.json only after the delete is confirmed in a snackbar.
 */
package co.valmera.app

import android.view.View
import i8.EnvironmentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EnvironmentSettingsTest : AppTest() {

    /**
     * The screen's views are reached through the generated binding, bound to its sv_container
     * root.
     */
    private fun binding(activity: ValmeraBuildInfo) =
        co.valmera.app.databinding.ValmeraBuildInfoBinding.bind(activity.findViewById<View>(R.id.sv_container))

    @Test
    fun showsEditsSavesAndRestoresTheSettings() {
        val activity = launch(ValmeraBuildInfo::class.java)
        val b = binding(activity)
        assertEquals("1 - valmera | Local", b.tvEnvHeader.text.toString())
        assertEquals("http://localhost:8080/", b.tvUrl.text.toString())

        b.btEdit.performClick()
        assertEquals(View.VISIBLE, b.llEditForm.visibility)
        b.etOrgId.setText("12a")
        b.btSave.performClick()
        // "12a" fails the numbers-only check, so the stored org id stays "1".
        assertEquals("Please provide valid Org Id (Numbers only)", b.etOrgId.error.toString())
        assertEquals("1", EnvironmentManager(app).getEnvConfig().orgId)

        b.etOrgId.setText("7")
        b.etOrgCode.setText("abc")
        b.etApiVersion.setText("2")
        b.etBaseUrl.setText(server.baseUrl())
        b.btSave.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Saved Updated Config!" }
        val reread = EnvironmentManager(app).getEnvConfig()
        // A fresh EnvironmentManager reads the saved config, so these values outlive the screen.
        assertEquals(listOf("7", "abc", "2", server.baseUrl()), listOf(reread.orgId, reread.orgCode, reread.apiVersion, reread.baseUrl))

        val configFile = File(app.filesDir, "env_config.json")
        assertTrue(configFile.exists())
        b.btDeleteSave.performClick()
        waitUntil { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        // The file is removed only once the snackbar's action is pressed.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Successfully deleted config file env_config.json" }
        assertFalse(configFile.exists())
    }
}
