/*
 * Shows the logged-in user's favorites in a RecyclerView, or an empty-state text when there are
 * none. The favorites are loaded off the main thread with RxJava. loadData runs in onCreate and
 * again after each removal, and each run stores its Disposable in the one field that onDestroy
 * disposes. The adapter's first callback records an item in selectedFavorite, and the context
 * menu's remove action deletes that item. The second callback opens the questionnaire for the
 * item's procedure.
 */
package com.ralbelor.v2.setting

import android.os.Bundle
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralbelor.R
import com.ralbelor.activity.BaseActivity
import com.ralbelor.app.UserInfo
import com.ralbelor.db.model.Favorite
import com.ralbelor.helper.QuestionnaireHelper

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class FavoritesActivity: BaseActivity() {
    private var disposable: Disposable? = null
    /**
     * Stays null until the adapter callback sets it; if it is still null, removal deletes nothing
     * but the list is still reloaded.
     */
    var selectedFavorite: Favorite? = null

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        setActionBarTitle(getString(R.string.favorites))
        findViewById<RecyclerView>(R.id.rcvItems).layoutManager = LinearLayoutManager(this)

        // Registering the RecyclerView is what makes onCreateContextMenu run for it.
        registerForContextMenu(findViewById<RecyclerView>(R.id.rcvItems))
        loadData()
    }

    override  fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override  fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        // Ids 0 and 1 are the values onContextItemSelected checks: only id 0 deletes, and id 1
        // just closes the menu.
        menu?.add(0, 0, 0, R.string.remove_from_favorite)
        menu?.add(0, 1, 0, R.string.cancel)
    }

    override  fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 0) {
            selectedFavorite?.delete()
            loadData()
        }

        return true
    }


    private fun loadData(){
        // defer postpones getFavorites until subscription, so the query runs on the io scheduler;
        // Observable.just alone would evaluate its argument on the main thread while the chain is
        // built.
        disposable = Observable.defer{Observable.just(Favorite.getFavorites(UserInfo.getUserLoggedIn().userId))}
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ items ->
                    if (items.isNotEmpty()) {
                        findViewById<RecyclerView>(R.id.rcvItems).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvEmpty).visibility = View.GONE

                        // A new adapter is built on every load, so after a deletion the list shows
                        // the freshly queried items.
                        findViewById<RecyclerView>(R.id.rcvItems).adapter = FavoriteAdapter(items, { item ->
                            selectedFavorite = item
                        }, { item ->
                            QuestionnaireHelper.openQuestionnaire(this, item.procedureModel.procedureId.toLong())
                        } )
                    }
                    else {
                        // An empty result, for example after removing the last favorite, hides the
                        // list and shows tvEmpty instead.
                        findViewById<RecyclerView>(R.id.rcvItems).visibility = View.GONE
                        findViewById<TextView>(R.id.tvEmpty).visibility = View.VISIBLE
                    }

                }, { err ->
                    err.printStackTrace()
                })
    }

}
