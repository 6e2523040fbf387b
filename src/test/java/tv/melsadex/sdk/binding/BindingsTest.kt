/*
 * Inflates each of three layouts through its generated binding and checks that one view the
 * binding looks up by id is present.
 */
package tv.melsadex.sdk.binding

import android.view.LayoutInflater
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    @Test
    fun eachLayoutInflatesWithTheViewsItsBindingNeeds() {
        val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())

        assertNotNull(InreadContainerBinding.inflate(inflater, null, false).mediaView)
        assertNotNull(FullscreenBinding.inflate(inflater).mediaView)
        assertNotNull(PlayerEndscreenBinding.inflate(inflater, null, false).replayButton)
    }
}
