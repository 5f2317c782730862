/*
 * Launches the view-model test activity as user 1 and waits for its toast to report that two items
 * came from the server.
 */
package co.valmera.app

import co.valmera.app.ui.base.viewModelTest.VMTestActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VMTestActivityTest : AppTest() {

    @Test
    fun loadDataShowsHowMuchCame() {
        signIn(1)
        launch(VMTestActivity::class.java)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Data received: 2" }
    }
}
