package pl.renbelio.LOCAL_TOURS.base

import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable
import pl.renbelio.LOCAL_TOURS.data.Preferences

/**
 * Gives every screen the app's stored values and a bag for its Rx subscriptions.
 */
abstract class BaseActivity : AppCompatActivity() {
    val preferences by lazy { Preferences(this) }
    val disposable = CompositeDisposable()
}
