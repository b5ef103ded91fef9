package pl.renbelio.LOCAL_TOURS.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import pl.renbelio.LOCAL_TOURS.MainActivity
import pl.renbelio.LOCAL_TOURS.listOfTracks

/**
 * A page of MainActivity: inflates its layout and reaches the activity, its media service, its
 * pager and the tracks of the chosen route.
 */
abstract class BaseFragment : Fragment() {
    val disposable = CompositeDisposable()

    abstract fun getLayout(): Int

    abstract fun onShown(position: Int)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayout(), container, false)

    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }

    val mainActivity get() = activity as MainActivity?
    val mediaService get() = mainActivity?.mediaService
    val viewPager get() = mainActivity?.viewPager
    val tracks get() = listOfTracks
}
