/*
 * Shows the signed-in user's shopping permits as a list of malls, with the user's name, phone and
 * ID number above it. Data comes from PermitsViewModel: getPermits posts to permitsData, and one
 * observer turns each status into spinner, empty-image, refresh-indicator and adapter updates. A
 * second observer reacts to deleteData by removing the row whose index was stored when it was
 * tapped. Screens opened from a row or from the add button use request code 216, and only an OK
 * result for that code reloads the permits.
 */
package com.lorvolia.permit.shopping.presentation.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.startForResult
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.app.ShoppingPermitAppBaseActivity
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.lorvolia.permit.shopping.domain.models.Mall
import com.lorvolia.permit.shopping.presentation.adapters.PermitsAdapter
import com.lorvolia.permit.shopping.presentation.viewmodels.PermitsViewModel
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_shopping_permits_list.*

class ShoppingPermitsActivity : ShoppingPermitAppBaseActivity()  {
    // Collects the subscription returned by the device check so that onDestroy can dispose it.
    private val disposable = CompositeDisposable()
    private lateinit var adapter: PermitsAdapter
    // Set by each row tap and read later when a delete succeeds, so a delete removes the row
    // tapped last.
    private var selectedIndex: Int = -1
    private var page: Int = 0
    private var language: String? = null
    private var title: String? = null
    private var createdAt: String? = null
    private var size = 10
    // page equal to lastPage means a fresh load whose items replace the list, and a larger page
    // means appending, as decided in the permits observer.
    private var lastPage = page
    private var items: List<Mall> = listOf()
    private var userId = ""

    lateinit var permitViewModel: PermitsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_shopping_permits_list)
        setSupportActionBar(toolbar)

        tvToolbarTitle.text = getString(R.string.lbl_shopping_permits)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Falls back to an empty string when no user is stored, and that value is still passed to
        // getPermits.
        userId = ShoppingPermitAppController.getInstance().currentUser?.id?:""

        // The check may return no disposable, in which case nothing is added.
        checkIfDeviceIsRegistered(this)?.let { disposable.add(it) }

        setRecyclerView()
        setUserInfo()
    }

    private fun setUserInfo() {
        tvFullName.text = ShoppingPermitAppController.getInstance().getPrefs("UserName")
        tvContact.text = ShoppingPermitAppController.getInstance().getPrefs("UserPhone")
        // Shows the first ID found, in this order: emiratesIdInfo number, passport number, entry
        // permit number, and "--" if all are null.
        tvIdNumber.text = ShoppingPermitAppController.getInstance().currentUser?.userDetail?.emiratesIdInfo?.number ?: ShoppingPermitAppController.getInstance().currentUser?.userDetail?.passportInfo?.passportNumber
                ?: ShoppingPermitAppController.getInstance().currentUser?.userDetail?.entryPermitInfo?.entryPermitNo ?: "--"
    }

    private fun setRecyclerView() {

        // The callback's position argument carries an action code rather than a row position, and
        // index is the row's place in the adapter.
        adapter = PermitsAdapter { view, mallObj, position, index ->
            var intent: Intent? = null
            selectedIndex = index
            // 402 opens the malls list, 403 the permits of the selected mall
            when (position) {
                402 -> {
                    intent = Intent(this, MallsListActivity::class.java)
                }

                403 -> {
                    intent = Intent(this, ByMallPermitsActivity::class.java)
                }

            }

            // If the code matched neither case, intent stays null and the activity is still
            // started with request code 216.
            intent?.putExtra("Mall", mallObj)
            startActivityForResult(intent, 216)
        }

        // Two columns when the isTablet boolean resource is true, otherwise one.
        val layoutManager = GridLayoutManager(this, if (resources.getBoolean(R.bool.isTablet)) 2 else 1)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter

        //Viewmodel
        permitViewModel = ViewModelProviders.of(this).get(PermitsViewModel::class.java)
        // Observers are attached before the first getPermits call, so the LOADING state that call
        // emits can reach the spinner.
        setObservers()

        permitViewModel.getPermits(userId)

        swipeRefreshLayout.setOnRefreshListener{
            // Resetting both counters to 0 makes the next SUCCESS replace the whole list instead
            // of appending to it.
            this.page = 0
            this.lastPage = 0
            // Clears the adapter's loading and all-loaded flags left over from the previous load.
            adapter.setAllItemsLoaded(false)
            adapter.setLoading(false)
            permitViewModel.getPermits(userId)
        }
    }

    private fun setObservers() {
        //permits data
        permitViewModel.permitsData.observe(this, Observer { res ->
            res?.let { it ->
                adapter.setLoading(it.status == Resource.Status.LOADING)
                when (it.status) {
                    Resource.Status.SUCCESS -> {
                        gone(spinKit)
                        // A response with no data or no malls is treated as an empty list.
                        this.items = res.data?.malls ?: ArrayList()

                        //total count
                        val totalCount = res.data?.malls?.size ?: 0

                        // With page and lastPage both at 0, the first branch runs and the
                        // adapter's items are replaced. A page above lastPage appends instead, and
                        // a page below lastPage matches neither branch and leaves the adapter
                        // unchanged.
                        when (page) {
                            lastPage -> {
                                adapter.setItems(items as ArrayList<out Mall>)
                            }

                            in (lastPage.inc() until Int.MAX_VALUE) -> {
                                adapter.appendItems(items as ArrayList<Mall>)
                            }
                        }

                        // totalCount is the number of malls in this response, so if it holds 10
                        // malls and the adapter then reports 10 items, the list is marked fully
                        // loaded.
                        if (adapter.itemCount >= totalCount) {
                            adapter.setAllItemsLoaded(true)
                        }

                        // The stub image appears only when the adapter holds no items after the
                        // update.
                        if (adapter.items.isEmpty()) {
                            show(ivStubImage)
                        } else {
                            gone(ivStubImage)
                        }

                        swipeRefreshLayout.isRefreshing = false
                    }

                    Resource.Status.LOADING -> {
                        show(spinKit)
                        gone(ivStubImage)
                    }

                    Resource.Status.ERROR -> {
                        gone(spinKit)
                        show(ivStubImage)
                        showErrorToast(this, it)
                        swipeRefreshLayout.isRefreshing = false
                    }

                    Resource.Status.EMPTY -> {
                        show(ivStubImage)
                        gone(spinKit)
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
            }
        })
        //delete permit data
        permitViewModel.deleteData.observe(this, Observer { res ->
            res?.let {
                adapter.setLoading(it.status == Resource.Status.LOADING)
                when (it.status) {
                    Resource.Status.SUCCESS -> {
                        gone(spinKit)

                        // Uses the index stored by the most recent row tap.
                        adapter.removeItem(selectedIndex)
                        if (adapter.items.isEmpty()) {
                            show(ivStubImage)
                        } else {
                            gone(ivStubImage)
                        }
                        showToast(R.string.msg_vehicle_deleted_successfully)
                        swipeRefreshLayout.isRefreshing = false
                    }

                    Resource.Status.LOADING -> {
                        show(spinKit)
                        gone(ivStubImage)
                    }

                    Resource.Status.ERROR -> {
                        gone(spinKit)
                        show(ivStubImage)
                        showErrorToast(this, it)
                        swipeRefreshLayout.isRefreshing = false
                    }

                    Resource.Status.EMPTY -> {
                        show(ivStubImage)
                        gone(spinKit)
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        // The up button and the save action both simply close the screen.
        if (id == android.R.id.home) {
            finish()
        } else if (id == R.id.action_save) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    fun fabAddPermitOnclick(view: View) {
        // Uses request code 216, the same code as row taps, so a successful return here also
        // reloads the permits.
        MallsListActivity::class.startForResult(this, 216)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes, and cancelled results, leave the list as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 216) {
            permitViewModel.getPermits(userId)
        }
    }

    override fun onDestroy() {
        // Disposed before calling super so the device-check subscription ends along with the
        // activity.
        disposable.dispose()
        super.onDestroy()
    }

}
