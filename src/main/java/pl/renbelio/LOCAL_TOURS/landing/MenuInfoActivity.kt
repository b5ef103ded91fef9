/*
 * Shows the info screen with a start-side navigation drawer. The rl_menu view toggles the drawer,
 * and the menu_btn_info button closes it and opens MenuStartActivity. Back closes an open drawer,
 * or otherwise opens MenuStartActivity.
 */
package pl.renbelio.LOCAL_TOURS.landing

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import pl.renbelio.LOCAL_TOURS.R

class MenuInfoActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.menu_fragment_info)

        findViewById<RelativeLayout>(R.id.rl_menu).setOnClickListener(this)
        findViewById<Button>(R.id.menu_btn_info).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            startNextScreen()
        }
    }

    /**
     * Does not call super, so Back never finishes this activity, and each press with the drawer
     * closed starts another MenuStartActivity.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)){
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        } else {
            startNextScreen()
        }
    }

    override fun onClick(v: View?) {
        // Only rl_menu is registered with this listener, so other ids fall through with no effect.
        when(v?.id) {
            R.id.rl_menu -> {
                if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
                } else {
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)
                }
            }
        }
    }

    private fun startNextScreen() {
        // Started without finish, so this screen stays beneath the menu on the back stack.
        startActivity(Intent(this, MenuStartActivity::class.java))
    }
}
