/*
 * Renders an information screen with two clickable views, the logo and the "more" button. Each one
 * opens a fixed web address through an ACTION_VIEW intent. Both listeners are wired once the view
 * is created. If no installed app can handle the intent, the ActivityNotFoundException is caught
 * and the click has no visible effect.
 */
package pl.renbelio.LOCAL_TOURS.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.base.BaseFragment

class InfoFragment: BaseFragment() {

    private val layout = R.layout.fragment_info

    override fun getLayout(): Int {
        return layout
    }

    private lateinit var moreTours: ImageView
    private lateinit var link: Button

    /**
     * Both views come from the inflated layout, so the listeners can only be attached here and not
     * earlier.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        moreToursListeners(view)
        webSiteLink(view)
    }


    private fun moreToursListeners(view: View) {
        moreTours = view.findViewById(R.id.logo_link_info)
        with(moreTours) {
            setOnClickListener {
                var uri: Uri
                try {
                    uri = Uri.parse("https://www.tours-vendor.example")
                    // startActivity throws ActivityNotFoundException when nothing can open the
                    // address, for example when no browser is installed.
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {

                    uri = Uri.parse("NOTHING")
                }
            }
        }
    }

    private fun webSiteLink(view: View) {
        link = view.findViewById(R.id.more)
        with(link) {
            setOnClickListener {
                var uri: Uri
                try {
                    uri = Uri.parse("http://www.tour-operator.example/")
                    // This address uses plain http, unlike the https address opened by the logo.
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {

                    uri = Uri.parse("NOTHING")
                }
            }
        }
    }

    /**
     * The screen has no per-position content, so showing it again changes nothing.
     */
    override fun onShown(position: Int) {
    }
}
