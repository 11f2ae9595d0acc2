package com.lorvolia.corona.presentation.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.ViewPager2Adapter
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.base.ui.activities.MaintenanceActivity
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.repos.StatsRepository
import com.lorvolia.corona.domain.models.ChartData
import com.lorvolia.corona.domain.responses.UAEStatsResponse
import com.lorvolia.corona.domain.responses.WorldStatsResponse
import com.lorvolia.corona.presentation.fragments.CumulativeStatsFragment
import com.lorvolia.corona.presentation.fragments.DashboardInfoCardsFragment
import com.lorvolia.corona.presentation.fragments.GlobalUpdatesFragment
import com.lorvolia.corona.presentation.fragments.LineChartFragment
import com.lorvolia.corona.presentation.fragments.StubViewFragment
import com.lorvolia.corona.utils.start
import com.lorvolia.corona.utils.stop
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.move.request.data.remote.MoveUserApiService
import com.lorvolia.move.request.presentation.activities.MoveRequestOnBoardingActivity
import com.lorvolia.move.request.presentation.activities.VehicleListActivity
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.lorvolia.permit.shopping.data.remote.ShoppingUserApiService
import com.lorvolia.permit.shopping.presentation.activities.ShoppingPermitsActivity
import com.lorvolia.permit.shopping.presentation.activities.ShoppingRequestOnBoardingActivity
import com.facebook.shimmer.ShimmerFrameLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_dashboard.*
import lecho.lib.hellocharts.util.ChartUtils
import java.util.Calendar
import java.util.Locale
import com.lorvolia.move.request.domain.models.User as MovePermitUser
import com.lorvolia.permit.shopping.domain.models.User as ShoppingPermitUser

class DashboardActivity : AppBaseActivity() {

    val disposable: CompositeDisposable = CompositeDisposable()

    private var todayDate = ""
    private var sevenDaysBackDate = ""
    private lateinit var worldStatsIndicators: Array<ImageView>
    private lateinit var uaeStatsIndicators: Array<ImageView>
    private lateinit var shimmerWorldStats: ShimmerFrameLayout
    private lateinit var shimmerUAEdStats: ShimmerFrameLayout

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        //init views
        shimmerWorldStats = findViewById(R.id.shimmerWorldStats)
        shimmerUAEdStats = findViewById(R.id.shimmerUAEdStats)
        shimmerWorldStats.start()
        shimmerUAEdStats.start()

        val calendar = Calendar.getInstance(Locale.ENGLISH)
        todayDate = DateUtils.format(calendar.time, "yyyy-MM-dd", Locale.ENGLISH)
        calendar.add(Calendar.DAY_OF_MONTH, -6)
        sevenDaysBackDate = DateUtils.format(calendar.time, "yyyy-MM-dd", Locale.ENGLISH)

        worldStatsIndicators = arrayOf(ivDot1, ivDot2)
        uaeStatsIndicators = arrayOf(ivDot3, ivDot4)

        ivToolbarIcon.visibility = View.VISIBLE

        setSupportActionBar(toolbar)

        // handle stored inquiry update notification data
        val inquiryUpdate = AppController.instance.getPrefs("InquiryUpdate", "")
        if (inquiryUpdate.isNotEmpty())
            displayInquiryUpdates(inquiryUpdate)

        //get stats
        getWorldStats()
        getUAEStats()

        //fragments
        val fragGlobalUpdates = supportFragmentManager.findFragmentById(R.id.fragGlobalUpdates) as GlobalUpdatesFragment
        val fragInfoCards = supportFragmentManager.findFragmentById(R.id.fragInfoCards) as DashboardInfoCardsFragment

        setInformationCards(fragInfoCards, this)

        layoutGetHelpBottomSheet.setOnClickListener {
            startActivity(Intent(applicationContext, GetHelpActivity::class.java))
        }

        checkIfDeviceIsRegistered()?.let { disposable.add(it) }

        swipeRefreshLayout.setOnRefreshListener() {
            getWorldStats()
            getUAEStats()
            fragGlobalUpdates.onRefresh()
        }

        // Region Permit Options

        fabPermitOptions.setOnClickListener {
            fabPermitOptions.gone()
            layoutPermitOptions.show()
        }

        fabClosePermitOptions.setOnClickListener {
            layoutPermitOptions.gone()
            fabPermitOptions.show()
        }

        if (BaseAppController.getRemoteConfig().isArrivalModuleUnderMaintenance) {
            layoutTravellers.visibility = View.GONE
        } else {
            layoutTravellers.visibility = View.VISIBLE
        }

        when {
            BaseAppController.getRemoteConfig().isShoppingPermitUnderMaintenance && BaseAppController.getRemoteConfig().isMovePermitUnderMaintenance -> fabPermitOptions.gone()
            BaseAppController.getRemoteConfig().isShoppingPermitUnderMaintenance -> cardShoppingPermit.gone()
            else -> cardShoppingPermit.show()
        }

        cardShoppingPermit.setOnClickListener {

            if (BaseAppController.getRemoteConfig().isShoppingPermitUnderMaintenance) {
                this@DashboardActivity.start<MaintenanceActivity>(false)
                return@setOnClickListener
            } else {
                spinKitShopping.visibility = View.VISIBLE
                val shoppingPermitApp = ShoppingPermitAppController.getInstance()

                if (shoppingPermitApp.isSessionActive && shoppingPermitApp.userId.isNotEmpty())
                    getShoppingUserById(shoppingPermitApp, shoppingPermitApp.sessionAccessToken)
                else {

                    shoppingPermitApp.setPref("DeviceRegistrationToken", AppController.instance.getPrefs("DeviceRegistrationToken"))

                    disposable.add(ApiManger.newRequest(ShoppingUserApiService::class.java, AppController.instance.sessionAccessToken).signUp(params = getCovidUserRequestBody())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    {
                                        shoppingPermitApp.saveUserSession(it.accessToken, it.user)
                                        getShoppingUserById(shoppingPermitApp, it.accessToken)
                                    },
                                    {
                                        it.printStackTrace()
                                        showToast(getString(R.string.err_went_wrong))
                                    }
                            )
                    )
                }

            }
            fabClosePermitOptions.performClick()
        }

        if (BaseAppController.getRemoteConfig().isMovePermitUnderMaintenance) {
            cardMovePermit.gone()
        } else {
            cardMovePermit.show()
        }

        cardMovePermit.setOnClickListener {

            if (BaseAppController.getRemoteConfig().isMovePermitUnderMaintenance) {
                this@DashboardActivity.start<MaintenanceActivity>(false)
                return@setOnClickListener
            } else {
                spinKitMove.visibility = View.VISIBLE
                val movePermitApp = MovePermitAppController.getInstance()

                if (movePermitApp.isSessionActive && movePermitApp.userId.isNotEmpty())
                    getMoveUserById(movePermitApp, movePermitApp.sessionAccessToken)
                else {

                    movePermitApp.setPref("DeviceRegistrationToken", AppController.instance.getPrefs("DeviceRegistrationToken"))

                    disposable.add(ApiManger.newRequest(MoveUserApiService::class.java, AppController.instance.sessionAccessToken).signUp(body = getCovidUserRequestBody())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    {
                                        movePermitApp.saveUserSession(it.accessToken, it.user)
                                        getMoveUserById(movePermitApp, it.accessToken)
                                    },
                                    {
                                        it.printStackTrace()
                                        showToast(getString(R.string.err_went_wrong))
                                    }
                            )
                    )
                }

            }
            fabClosePermitOptions.performClick()
        }
    }

    override fun onPause() {
        super.onPause()
        spinKitMove.visibility = View.GONE
        spinKitShopping.visibility = View.GONE
    }

    private fun navigateShopping(shoppingUser: ShoppingPermitUser) {

        // a null visa type opens the permits screen; only an empty one leads to onboarding
        if (shoppingUser.userDetail != null && shoppingUser.userDetail?.userVisaType?.isEmpty() != true)
            this@DashboardActivity.start<ShoppingPermitsActivity>(false)
        else
            this@DashboardActivity.start<ShoppingRequestOnBoardingActivity>(false)

    }

    @SuppressLint("CheckResult")
    fun getShoppingUserById(shoppingApp: ShoppingPermitAppController, authToken: String) {

        disposable.add(ApiManger.newRequest(ShoppingUserApiService::class.java, authToken)
                .getUserById(ApiManger.BASE_URL_SHOPPING_API + "users/" + shoppingApp.userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            if (it != null) {
                                shoppingApp.saveUserSession(user = it.data)
                                navigateShopping(it.data)
                            } else
                                showToast(getString(R.string.err_went_wrong))
                        },
                        {
                            it.printStackTrace()
                            showToast(getString(R.string.err_went_wrong))
                        }
                )
        )
    }

    @SuppressLint("CheckResult")
    fun getMoveUserById(movePermitApp: MovePermitAppController, authToken: String) {

        disposable.add(ApiManger.newRequest(MoveUserApiService::class.java, authToken)
                .getUserById(ApiManger.BASE_URL_MOVE_API + "users/" + movePermitApp.userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            if (it != null) {
                                movePermitApp.saveUserSession(user = it.data)
                                navigateMove(it.data)
                            } else
                                showToast(getString(R.string.err_went_wrong))
                        },
                        {
                            it.printStackTrace()
                            showToast(getString(R.string.err_went_wrong))
                        }
                )
        )
    }

    private fun navigateMove(moveUser: MovePermitUser) {

        // a null visa type opens the vehicle list; only an empty one leads to onboarding
        if (moveUser.userDetail != null && moveUser.userDetail?.userVisaType?.isEmpty() != true)
            this@DashboardActivity.start<VehicleListActivity>(false)
        else {
            val bundle = Bundle()
            bundle.putString("CountryCode", AppController.instance.getPrefs("UserNationalityCode", ""))
            this@DashboardActivity.start<MoveRequestOnBoardingActivity>(bundle)
        }
    }

    fun getCovidUserRequestBody(): HashMap<String, String> {

        val name = AppController.instance.getPrefs("UserName", "")
        val phone = AppController.instance.getPrefs("UserPhone", "")

        return hashMapOf(
                "fullName" to name,
                "phone" to phone,
                "email" to "${phone}@user.example",
                "password" to phone,
                "confirmPassword" to phone,
                "role" to "user"
        )
    }

    @SuppressLint("CheckResult")
    private fun getWorldStats() {
        val infected: ArrayList<ChartData> = arrayListOf()
        val recovered: ArrayList<ChartData> = arrayListOf()
        val deaths: ArrayList<ChartData> = arrayListOf()

        disposable.add(StatsRepository().getWorldStats(sevenDaysBackDate, todayDate, "day").subscribe(
                { res ->
                    updateWorldStatsIndicators(0)
                    if (res != null) {

                        res.data.worldStats.forEach {

                            val (day, timeStamp) = getDay(it.id.day)
                            infected.add(ChartData(day, it.confirmedCases.toFloat(), timeStamp, ChartUtils.COLOR_RED))
                            recovered.add(ChartData(day, 0f, timeStamp, ChartUtils.COLOR_GREEN))
                            deaths.add(ChartData(day, it.deaths.toFloat(), timeStamp, ChartUtils.COLOR_GREY))
                        }

                        if (infected.size > 1)
                            infected.sortBy { it.sortingValue }

                        if (recovered.size > 1)
                            recovered.sortBy { it.sortingValue }

                        if (deaths.size > 1)
                            deaths.sortBy { it.sortingValue }

                        setWorldTodayStats(res.data, infected, recovered, deaths)
                    }

                    swipeRefreshLayout.isRefreshing = false
                },
                {
                    it?.printStackTrace()
                    swipeRefreshLayout.isRefreshing = false
                    worldTodayViewPager.adapter = addStubFragment()
                }))
    }

    private fun addStubFragment() : ViewPager2Adapter {
        val adapter = ViewPager2Adapter(this)
        adapter.addFragment(StubViewFragment.newInstance(), "Loading")
        return adapter
    }

    private fun getDay(day: String): Pair<String, Long> {
        if (day.isNotEmpty()) {
            val list = day.split("T")
            if (list.isNotEmpty()) {
                val timeStamp = DateUtils.getTimestamp(list[0])
                return Pair(list[0].takeLast(2), timeStamp)
            }
        }

        return Pair("", 0L)
    }

    private fun setWorldTodayStats(worldstats: WorldStatsResponse, infected: List<ChartData>, recovered: List<ChartData>, deaths: List<ChartData>) {
        shimmerWorldStats.stop()

        val adapter = ViewPager2Adapter(this)
        adapter.addFragment(CumulativeStatsFragment.newInstance(worldstats))

        val lineChartFragment = LineChartFragment.newInstance()
        adapter.addFragment(lineChartFragment)
        worldTodayViewPager.adapter = adapter

        ViewCompat.setNestedScrollingEnabled(worldTodayViewPager, false)
        worldTodayViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateWorldStatsIndicators(position)
            }
        })
        lineChartFragment.updateChartData(arrayListOf(infected, deaths))
    }

    @SuppressLint("CheckResult")
    private fun getUAEStats() {
        val infected: ArrayList<ChartData> = arrayListOf()
        val recovered: ArrayList<ChartData> = arrayListOf()
        val quarantine: ArrayList<ChartData> = arrayListOf()
        val deaths: ArrayList<ChartData> = arrayListOf()

        disposable.add(StatsRepository().getUAEStats(sevenDaysBackDate, todayDate, "").subscribe(
                { res ->
                    updateUAEStatsIndicators(0)
                    if (res != null) {

                        res.data.uaeStats.forEach {

                            val (day, timeStamp) = getDay(it.id.day)
                            infected.add(ChartData(day, it.infected.toFloat(), timeStamp, ChartUtils.COLOR_RED))
                            quarantine.add(ChartData(day, it.quarantine.toFloat(), timeStamp, ChartUtils.COLOR_ORANGE))
                            recovered.add(ChartData(day, it.recovered.toFloat(), timeStamp, ChartUtils.COLOR_GREEN))
                            deaths.add(ChartData(day, it.deceased.toFloat(), timeStamp, ChartUtils.COLOR_GREY))
                        }

                        if (infected.size > 1)
                            infected.sortBy { it.sortingValue }

                        if (quarantine.size > 1)
                            quarantine.sortBy { it.sortingValue }

                        if (recovered.size > 1)
                            recovered.sortBy { it.sortingValue }

                        if (deaths.size > 1)
                            deaths.sortBy { it.sortingValue }

                        setUAETodayStats(res.data, infected, quarantine, recovered, deaths)
                    }
                },
                {
                    it?.printStackTrace()
                    dubaiTodayViewPager.adapter = addStubFragment()
                }))
    }

    private fun setUAETodayStats(stats: UAEStatsResponse, infected: List<ChartData>, quarantine: List<ChartData>, recovered: List<ChartData>, deaths: List<ChartData>) {
        shimmerUAEdStats.stop()

        val adapter = ViewPager2Adapter(this)
        adapter.addFragment(CumulativeStatsFragment.newInstance(uaeStats = stats))
        val lineChartFragment = LineChartFragment.newInstance()
        adapter.addFragment(lineChartFragment)
        dubaiTodayViewPager.adapter = adapter

        ViewCompat.setNestedScrollingEnabled(dubaiTodayViewPager, false)
        dubaiTodayViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateUAEStatsIndicators(position)
            }
        })
        lineChartFragment.updateChartData(arrayListOf(infected, deaths, recovered))
    }

    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }

    companion object
    {
        val DIALOG_RATING = "RatingDialog"
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_dashboard, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private lateinit var viewNotificationBadge: View
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean
    {
        (menu?.findItem(R.id.action_announcements)?.actionView as FrameLayout).apply {
            viewNotificationBadge = findViewById(R.id.viewNotificationBadge)
            setOnClickListener {
                AppController.instance.newAnnouncementNotification.postValue(false)
                AppController.instance.setPref("AnnouncementsNotificationsBadge", false)
                this@DashboardActivity.start<AnnouncementListActivity>(false)
            }
        }
        AppController.instance.newAnnouncementNotification.observe(this, Observer<Boolean> { isVisible ->
            viewNotificationBadge.visibility = if (isVisible) View.VISIBLE else View.GONE
        })
        AppController.instance.newAnnouncementNotification.postValue(AppController.instance.getBoolPrefs("AnnouncementsNotificationsBadge", false))
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == R.id.action_settings -> this@DashboardActivity.start<SettingsActivity>(false)
            item.itemId == R.id.action_regions -> this@DashboardActivity.start<PlacesActivity>(false)
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    internal fun updateWorldStatsIndicators(position: Int) {

        worldStatsIndicators.indices.forEach {
            when (it == position) {
                true -> worldStatsIndicators[it].setImageResource(R.drawable.shape_circle_dark)
                else -> worldStatsIndicators[it].setImageResource(R.drawable.shape_grey)
            }
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    internal fun updateUAEStatsIndicators(position: Int) {

        uaeStatsIndicators.indices.forEach {
            when (it == position) {
                true -> uaeStatsIndicators[it].setImageResource(R.drawable.shape_circle_dark)
                else -> uaeStatsIndicators[it].setImageResource(R.drawable.shape_grey)
            }
        }
    }

    override fun onBackPressed() {
        rateThisAppDialog()
    }
}
