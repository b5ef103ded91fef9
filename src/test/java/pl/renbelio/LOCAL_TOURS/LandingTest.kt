/*
 * Robolectric tests of the unlock and info screens. A code typed into CodeUnlockActivity is looked
 * up under the qrCode node of Firebase Realtime Database; only a stored code whose used value is 0
 * opens the start menu, and that code is then marked used. The unlock holds for a day, which the
 * tests check by shifting the Joda clock. MenuInfoActivity's drawer, back button and menu button
 * are exercised as well.
 */
package pl.renbelio.LOCAL_TOURS

import android.os.Looper.getMainLooper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.time.Duration
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.renbelio.LOCAL_TOURS.landing.CodeUnlockActivity
import pl.renbelio.LOCAL_TOURS.landing.MenuInfoActivity
import pl.renbelio.LOCAL_TOURS.landing.MenuStartActivity
import pl.renbelio.LOCAL_TOURS.models.QrCode

@RunWith(RobolectricTestRunner::class)
class LandingTest {
    /**
     * Tests write codes straight to this node before opening a screen, so the lookup finds them.
     */
    private val codes = FirebaseDatabase.getInstance().getReference("qrCode")

    @After
    fun resetClock() = DateTimeUtils.setCurrentMillisSystem()

    private fun enter(code: String) = Robolectric.buildActivity(CodeUnlockActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.codeEdit).setText(code)
        findViewById<Button>(R.id.codeBtn).performClick()
        // Runs the database callbacks the click set off, so the screen has reacted before the
        // caller asserts.
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun blankCodeAsksForOne() {
        // Input of only spaces is handled like no code: a toast, and no screen is started.
        val screen = enter("  ")
        assertEquals("Wpisz Kod", ShadowToast.getTextOfLatestToast())
        assertNull(screen.started())
    }

    @Test
    fun unknownOrUsedCodeStaysLocked() {
        // A used value of 1 marks the code as taken; both a code that was never stored and a taken
        // one leave the unlock block visible.
        codes.child("USED-1").setValue(QrCode("USED-1", 1))
        for (code in listOf("NOT-STORED", "USED-1")) {
            val screen = enter(code)
            assertNull(screen.started())
            assertEquals(View.VISIBLE, screen.findViewById<RelativeLayout>(R.id.codeUnlockBlock).visibility)
        }
    }

    @Test
    fun storedUnusedCodeUnlocksForADay() {
        // A used value of 0 marks a free code; entering it opens the start menu and sets used to 1
        // in the database.
        codes.child("FREE-1").setValue(QrCode("FREE-1", 0))
        assertEquals(MenuStartActivity::class.java.name, enter("FREE-1").started())

        var stored: QrCode? = null
        codes.child("FREE-1").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) { stored = dataSnapshot.getValue(QrCode::class.java) }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        shadowOf(getMainLooper()).idle()
        assertEquals(1, stored!!.used)

        // A fresh screen opens the start menu by itself, since the unlock saved on success is
        // still within its day.
        val relaunch = Robolectric.buildActivity(CodeUnlockActivity::class.java).setup().get()
        assertEquals(MenuStartActivity::class.java.name, relaunch.started())

        // Moving the clock 25 hours ahead puts the saved unlock more than a day back, so a new
        // screen stays locked.
        DateTimeUtils.setCurrentMillisOffset(Duration.ofHours(25).toMillis())
        val dayLater = Robolectric.buildActivity(CodeUnlockActivity::class.java).setup().get()
        assertNull(dayLater.started())
        assertEquals(View.VISIBLE, dayLater.findViewById<RelativeLayout>(R.id.codeUnlockBlock).visibility)
    }

    @Test
    fun appInfoDrawerAndWayBack() {
        val controller = Robolectric.buildActivity(MenuInfoActivity::class.java).setup()
        val screen = controller.get()
        val drawer = screen.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = screen.findViewById<RelativeLayout>(R.id.rl_menu)

        // settle lets the drawer's slide finish, since isDrawerOpen reports only a fully opened
        // drawer.
        menu.performClick(); screen.settle()
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        // Back closes an open drawer and keeps the screen; a second menu tap likewise closes a
        // drawer the first tap opened.
        screen.onBackPressed(); screen.settle()
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertNull(screen.started())
        menu.performClick(); screen.settle()
        menu.performClick(); screen.settle()
        assertFalse(drawer.isDrawerOpen(Gravity.START))

        // With the drawer closed, back leaves for the start menu, and the info menu button leads
        // there too.
        screen.onBackPressed()
        assertEquals(MenuStartActivity::class.java.name, screen.started())
        screen.findViewById<Button>(R.id.menu_btn_info).performClick()
        assertEquals(MenuStartActivity::class.java.name, screen.started())
    }
}
