/*
 * Supplies a paged host with three fixed pages, list, map and info, and gives their titles from
 * string resources in that same order. A new fragment is created on each getItem call.
 */
package pl.renbelio.LOCAL_TOURS.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.fragment.InfoFragment
import pl.renbelio.LOCAL_TOURS.fragment.ListFragment
import pl.renbelio.LOCAL_TOURS.fragment.MapFragment

class MainAdapter (private val context: Context,fragmentManager: FragmentManager):
        FragmentPagerAdapter(fragmentManager)
{
    companion object {
        private const val NUMBER_OF_FRAGMENTS = 3
    }

    /**
     * Positions 0 to 2 map to the three pages. Any other position, or a thrown Error or Exception,
     * ends in a null result.
     */
    override fun getItem(position: Int): Fragment?
    {
        try {
            when (position)
            {
                0 -> return ListFragment()
                1 -> return MapFragment()
                2 -> return InfoFragment()
            }
        } catch (e: Error)
        {
            return null
        }catch (Exception: Exception)
        {

        }
        return null
    }

    override fun getPageTitle(position: Int): CharSequence?
    {
        try {
            when (position) {
                0 -> return context.getString(R.string.button_nav_list)
                1 -> return context.getString(R.string.button_nav_map)
                2 -> return context.getString(R.string.button_nav_info)
            }
        }catch (e: Error)
        {
            return null
        }catch (Exception: Exception)
        {

        }
        return null
    }

    /**
     * Must stay equal to the number of branches in getItem and getPageTitle, or the host asks for
     * positions that return null.
     */
    override fun getCount() = NUMBER_OF_FRAGMENTS
}
