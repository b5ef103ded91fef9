/*
 * Shows an update prompt that reads "link" and "version" from the starting intent and waits for
 * the user to choose. OK starts the Download activity with both values. Cancel returns to
 * MainActivity carrying only the link. Back presses are swallowed, so the prompt is left only
 * through one of the two buttons.
 */
package pl.renbelio.LOCAL_TOURS.download

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import pl.renbelio.LOCAL_TOURS.MainActivity
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.base.BaseActivity

class Update : BaseActivity  () {
    private lateinit var BtnOK: Button
    private lateinit var BtnCancel: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.update_activity)
        BtnOK = this.findViewById(R.id.updateOk)
        BtnCancel = this.findViewById(R.id.updateCancel)

        // The !! throws if the starting intent lacks either extra, so every caller must supply
        // both "link" and "version".
        val link: String = intent.getStringExtra("link")!!
        val version: String = intent.getStringExtra("version")!!

        with(BtnOK) {
            setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // The listener captures the link and version read in onCreate, so the values
                    // stay fixed for the life of this screen.
                    val intent = Intent(this@Update, Download::class.java)
                    intent.putExtra("link", link)
                    intent.putExtra("version", version)
                    startActivity(intent)
                }
            })
        }

        with(BtnCancel) {
            setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(this@Update, MainActivity::class.java)
                    intent.putExtra("link", link)
                    startActivity(intent)
                }
            })
        }
    }

    /**
     * Super is not called, so the default finish on back never runs.
     */
    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
