package pl.renbelio.LOCAL_TOURS.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.base.BaseFragment
import pl.renbelio.LOCAL_TOURS.listOfTracks

class NumberFragment : BaseFragment() {

  private val layout = R.layout.fragment_number
  override fun getLayout(): Int = layout

  override fun onShown(position: Int) { }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    initClickListener(view)
  }

  private fun initClickListener(view: View) {

    view.findViewById<Button>(R.id.button).setOnClickListener(object : View.OnClickListener{
      override fun onClick(v: View?) {

        if (this@NumberFragment.view!!.findViewById<EditText>(R.id.edit_text).text.length == 0) {
          Toast.makeText(context!!, "Wpisz numer nagrania", Toast.LENGTH_SHORT).show()
        } else {

          // Empty input is rejected above before this parse.
          val number = this@NumberFragment.view!!.findViewById<EditText>(R.id.edit_text).text.toString().toIntOrNull()

          // Every track whose id matches opens details at index id - 1, so entering 7 opens index
          // 6. A number with no match, or too large for an Int, does nothing.
          for (i in listOfTracks.indices) {
            if (listOfTracks[i].id == number) {
              mainActivity?.onOpenDetails(listOfTracks[i].id - 1)
            }
          }
        }
      }
    })
  }

}
