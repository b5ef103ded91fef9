/*
 * Gates the tour behind an unlock code and a 24-hour window. onCreate checks the time saved in
 * shared preferences and either goes straight to MenuStartActivity or shows the code form. The
 * button passes non-blank input to checkCode, which accepts three fixed codes directly and
 * otherwise looks the code up under the Firebase "qrCode" node. Every successful unlock calls
 * saveTime before starting MenuStartActivity, so a launch within the next 24 hours skips the form.
 */
package pl.renbelio.LOCAL_TOURS.landing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.joda.time.DateTime
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.base.BaseActivity
import pl.renbelio.LOCAL_TOURS.data.SharedPreferencesUtil
import pl.renbelio.LOCAL_TOURS.models.QrCode

class CodeUnlockActivity : BaseActivity() {
    /**
     * Reassigned on each lookup: first to the whole qrCode node, then, after a match, to the
     * matched child so that its used flag can be written.
     */
    private lateinit var database: DatabaseReference
    private lateinit var UnlockBlock: RelativeLayout
    private lateinit var codeBlock: LinearLayout
    private lateinit var codeBtn: Button
    private lateinit var codeEdit: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code_unlock)

        // When the tour is already unlocked, initUnlock is skipped, so the lateinit views stay
        // unbound on this path, and this activity starts the menu without finishing itself.
        if (isTourUnlocked()) {
            startActivity(Intent(applicationContext, MenuStartActivity::class.java))
        } else {
            initUnlock()
        }
    }

    private fun initUnlock() {
        codeBlock = findViewById(R.id.codeBlock)
        codeEdit = findViewById(R.id.codeEdit)
        codeBtn = findViewById(R.id.codeBtn)
        UnlockBlock = findViewById(R.id.codeUnlockBlock)
        UnlockBlock.visibility = View.VISIBLE

        codeBtn.setOnClickListener {
            val code = codeEdit.text.toString()

            // Blank or whitespace-only input never reaches checkCode, and the keyboard is hidden
            // in both cases.
            if (code.isNotBlank()) {
                checkCode(code)
            } else {
                Toast.makeText(this@CodeUnlockActivity, "Wpisz Kod", Toast.LENGTH_SHORT).show()
            }
            val inputManager: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(codeEdit.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private fun checkCode(code: String) {
        when (code) {
        "4321", "987", "30399" -> {
            saveTime()
            startActivity(Intent(applicationContext, MenuStartActivity::class.java));
        }
        else -> {
            database = FirebaseDatabase.getInstance().getReference("qrCode")

            // Listens on the whole qrCode node and scans every child for an entry whose qrcode
            // equals the input and whose used is 0.
            database.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        try {
                            for (data in dataSnapshot.children) {
                                val qrcode = data.getValue(QrCode::class.java)!!
                                if (qrcode.qrcode == code && qrcode.used == 0) {
                                    // The write goes to qrCode/<code>, so it marks the matched
                                    // entry only when each child's key equals its qrcode value.
                                    database = FirebaseDatabase.getInstance().getReference("qrCode").child(code)
                                    database.child("used").setValue(1)
                                    saveTime()
                                    startActivity(Intent(this@CodeUnlockActivity.applicationContext, MenuStartActivity::class.java))
                                }
                            }
                        } catch (e: java.lang.Error) {
                            Log.e("Erorr Firebase", "CodeScreenActivity")
                        }
                    }
                }
                override fun onCancelled(databaseError: DatabaseError) {
                    //This used when we get any error or data is canceled
                }
            })
        }
    }

    }

    /**
     * Unlocked when the saved time is later than now minus DEFAULT_TRIP_TIME hours. If it was
     * saved at 10:00, it still holds at 09:00 the next day, because the threshold is 09:00 the day
     * before, but not at 11:00.
     */
    private fun isTourUnlocked(): Boolean {
        val prefs = SharedPreferencesUtil.defaultPrefs(this)

        return SharedPreferencesUtil.readTourTime(prefs)
            .isAfter(DateTime.now().minusHours(DEFAULT_TRIP_TIME))
    }

    private fun saveTime() {
        val prefs = SharedPreferencesUtil.defaultPrefs(this)

        // Stores epoch milliseconds from the moment of unlock, and isTourUnlocked reads this value
        // back through readTourTime.
        SharedPreferencesUtil.writeTourTime(prefs, System.currentTimeMillis())
    }

    companion object {
        /**
         * Length of the unlock window in hours, as used by isTourUnlocked.
         */
        private const val DEFAULT_TRIP_TIME = 24
    }
}
