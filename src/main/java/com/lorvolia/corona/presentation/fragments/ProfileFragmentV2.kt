/*
 * Shows the signed-in user's profile header, a horizontally paged strip of health cards and a
 * travellers section. The data comes from the current user held by AppController and is refreshed
 * through UserViewModel. onViewCreated wires the views, then registers the user observer, draws
 * the header, registers the health-card observer and makes the first fetch, and finally sets the
 * travellers section from remote config. A pull-to-refresh empties the adapter and asks the view
 * model again for health cards, and for the user as well when that user is not yet verified. The
 * observers write their results back into the adapter, the shared current user and a stored
 * preference, while the user field is read by the refresh, the header and the first fetch.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.base.utils.extensions.mask
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.domain.enums.VisaType
import com.lorvolia.corona.domain.models.Article
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.domain.models.UserHealthCard
import com.lorvolia.corona.domain.responses.UserHealthCardApiResponse
import com.lorvolia.corona.presentation.activities.HealthCardActivityV2
import com.lorvolia.corona.presentation.activities.UpdateProfileActivity
import com.lorvolia.corona.presentation.adapters.HealthCardAdapter
import com.lorvolia.corona.presentation.viewmodels.UserViewModel
import com.lorvolia.corona.utils.start
import com.lorvolia.corona.utils.stop
import com.facebook.shimmer.ShimmerFrameLayout
import java.util.ArrayList
import java.util.Locale

class ProfileFragmentV2 : BaseFragment() {

    /**
     * Scoped to this fragment by viewModels(), so its LiveData survives view recreation; the
     * observers below are bound to viewLifecycleOwner, so each new view registers its own.
     */
    private val userViewModel: UserViewModel by viewModels()
    /**
     * Created in onViewCreated before either observer is registered; the refresh listener and the
     * health-card observer both replace its items.
     */
    private lateinit var adapter: HealthCardAdapter
    /**
     * Local copy of the current user; while it is null the header keeps its layout defaults and no
     * fetch is made.
     */
    private var user: User? = null
    /**
     * Kept as a field because setupUserInfo toggles it on every redraw, including the redraws
     * triggered from onResume and the user observer.
     */
    private lateinit var layoutVerified: LinearLayout

    companion object {
        private const val ARG_PROFILE = "ARG_PROFILE"

        fun newInstance(news: Article): ProfileFragmentV2 {
            val v = ProfileFragmentV2()
            val b = Bundle()
            b.putParcelable(ARG_PROFILE, news)
            v.arguments = b
            return v
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned first because setupUserInfo, called further down, reads this lateinit field
        // without a lookup and would throw if it were still unset.
        layoutVerified = view.findViewById(R.id.layoutVerified)

        // When no current user is set, user stays null and every user-dependent step below quietly
        // does nothing.
        AppController.instance.currentUser?.let {
            this.user = it
        }

        requireView().findViewById<View>(R.id.layoutUserInfo).setOnClickListener {
            UpdateProfileActivity::class.start(
                context
            )
        }

        // Both callback arguments are ignored, so tapping any card opens the full health-card
        // screen rather than that particular card.
        adapter = HealthCardAdapter { _, _ ->
            HealthCardActivityV2::class.start(
                context
            )
        }

        // Makes each horizontal swipe settle on a single card, giving the strip pager-like
        // behaviour.
        PagerSnapHelper().attachToRecyclerView(requireView().findViewById(R.id.rvHealthCards))
        requireView().findViewById<RecyclerView>(R.id.rvHealthCards).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvHealthCards).itemAnimator =
            DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.rvHealthCards).adapter = adapter
        // Clears the adapter's paging flags and items before fetching again, so a response that
        // carries no list leaves the strip empty instead of showing the old cards.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            adapter.allItemsLoaded = false
            adapter.setLoading(false)
            adapter.items = ArrayList<UserHealthCard>()

            user?.let {
                it.id?.let { it1 -> userViewModel.getHealthCards(it1) }
            }
            // Only an unverified user is reloaded; the result arrives through the userResource
            // observer, whose redraw shows the verified badge once the returned user has
            // verifiedUser set.
            user?.let {
                if (!it.verifiedUser) {
                    userViewModel.getUserById(it.id)
                }
            }
        }

        // The order matters: the user observer must exist before any refresh calls getUserById,
        // and setupMedicalCards registers its own observer before it issues the first health-card
        // request.
        setObserver()
        setupUserInfo()
        setupMedicalCards()
        setupTravelLayout()
    }

    override fun onResume() {
        super.onResume()
        // A saved edit in UpdateProfileActivity replaces the current user; the header shows it.
        AppController.instance.currentUser?.let {
            this.user = it
            // Also runs on the first resume, which redraws the header that onViewCreated has just
            // drawn.
            setupUserInfo()
        }
    }

    private fun setObserver() {
        // SUCCESS writes the user to both AppController and the local field before redrawing, so a
        // later onResume reads the same user; EMPTY shows an error toast, and every other status
        // is ignored.
        userViewModel.userResource.observe(viewLifecycleOwner, object : Observer<Resource<User>> {
            override fun onChanged(resource: Resource<User>?) {
                resource?.let {
                    when (it.status) {
                        Resource.Status.SUCCESS -> {
                            it.data?.let { user ->
                                AppController.instance.currentUser = user
                                this@ProfileFragmentV2.user = user
                                setupUserInfo()
                            }
                        }

                        Resource.Status.EMPTY -> {
                            this@ProfileFragmentV2.showErrorToast(it)
                        }
                        else -> {
                            //Nothing
                        }
                    }
                }
            }
        })
    }

    /**
     * Does nothing while user is null. Missing values fall back to an empty string or "--", except
     * the avatar, which keeps whatever image it showed before when the gender is not recognised.
     */
    private fun setupUserInfo() {
        user?.let { user ->
            requireView().findViewById<TextView>(R.id.tvFullName).text = user?.name ?: ""
            requireView().findViewById<TextView>(R.id.tvContact).text = "+${user.phone}"
            if (user.verifiedUser) {
                layoutVerified.visibility = View.VISIBLE
            } else {
                layoutVerified.visibility = View.GONE
            }

            // When userDetail is null, every detail field keeps the text it last showed.
            user.userDetail?.let { userDetail ->
                requireView().findViewById<TextView>(R.id.tvNationality).text =
                    if (userDetail.nationality.isNotEmpty()) userDetail.nationality[0].countryName else ""
                // Lower-cased with the English locale so that "Male" and "MALE" both match; a null
                // gender falls through to the else branch, which sets only the label.
                when (userDetail.gender?.toLowerCase(Locale.ENGLISH)) {
                    "male" -> {
                        requireView().findViewById<ImageView>(R.id.ivAvatar)
                            .setImageResource(R.drawable.ic_male)
                        requireView().findViewById<TextView>(R.id.tvGender).text =
                            getString(R.string.lbl_male)
                    }
                    "female" -> {
                        requireView().findViewById<ImageView>(R.id.ivAvatar)
                            .setImageResource(R.drawable.ic_female)
                        requireView().findViewById<TextView>(R.id.tvGender).text =
                            getString(R.string.lbl_female)
                    }
                    else -> {
                        requireView().findViewById<TextView>(R.id.tvGender).text = "--"
                    }
                }

                // Combines the computed age with the years label; for example, an age of 34 shows
                // as "34" followed by that label.
                requireView().findViewById<TextView>(R.id.tvAge).text =
                    "${DateUtils.getAge(userDetail.birthDate)} ${getString(R.string.lbl_years)}"
                requireView().findViewById<TextView>(R.id.tvVisaType).text =
                    userDetail.userVisaType?.capitalize()

                // Compares the raw visa string with each VisaType's toString(); a null or
                // unmatched value shows "--".
                when (userDetail.userVisaType) {
                    VisaType.CITIZEN.toString() -> {
                        requireView().findViewById<TextView>(R.id.tvVisaType).text =
                            getString(R.string.lbl_uae_national)
                    }
                    VisaType.RESIDENT.toString() -> {
                        requireView().findViewById<TextView>(R.id.tvVisaType).text =
                            getString(R.string.lbl_visa_type_resident)
                    }
                    VisaType.VISITOR.toString() -> {
                        requireView().findViewById<TextView>(R.id.tvVisaType).text =
                            getString(R.string.lbl_visa_type_visitor)
                    }
                    VisaType.GCC_CITIZEN.toString() -> {
                        requireView().findViewById<TextView>(R.id.tvVisaType).text =
                            getString(R.string.lbl_gcc_citizen)
                    }
                    else -> {
                        requireView().findViewById<TextView>(R.id.tvVisaType).text = "--"
                    }
                }

                // Shows the Emirates ID number through mask() when its check passes; otherwise it
                // shows the passport number unmasked when that check passes, and "--" when neither
                // check passes.
                if (userDetail.emiratesIdInfo?.number.isNotNullNorEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvEmiratesId).text =
                        userDetail.emiratesIdInfo?.number.mask()
                } else {
                    if (userDetail.passportInfo?.passportNumber.isNotNullNorEmpty()) {
                        requireView().findViewById<TextView>(R.id.tvEmiratesId).text =
                            userDetail.passportInfo?.passportNumber
                    } else {
                        requireView().findViewById<TextView>(R.id.tvEmiratesId).text = "--"
                    }
                }


            }
        }
    }

    /**
     * Registers the health-card observer before the first getHealthCards call, so the states
     * posted by that call reach this screen.
     */
    private fun setupMedicalCards() {
        requireView().findViewById<TextView>(R.id.btnViewAll).setOnClickListener {
            HealthCardActivityV2::class.start(context)
        }
        userViewModel.resourceHealthCards.observe(
            viewLifecycleOwner,
            object : Observer<Resource<UserHealthCardApiResponse>> {
                override fun onChanged(resource: Resource<UserHealthCardApiResponse>?) {
                    resource?.let {
                        when (it.status) {
                            Resource.Status.SUCCESS -> {
                                // A SUCCESS whose data or card list is null leaves the adapter
                                // untouched, for example still empty after a refresh.
                                it.data?.healthCards?.let {
                                    adapter.items = it
                                    adapter.notifyDataSetChanged()

                                    // Records under "HasHealthCardsSynced" whether this response
                                    // held any cards: three cards store true, and an empty list
                                    // stores false.
                                    if (it.size > 0) {
                                        AppController.instance.setPref("HasHealthCardsSynced", true)
                                    } else {
                                        AppController.instance.setPref("HasHealthCardsSynced", false)
                                    }
                                }
                                // Visibility follows the adapter's count rather than the response,
                                // so a SUCCESS without a list still shows the stub; INVISIBLE
                                // hides the group but keeps its space in the layout.
                                if (adapter.itemCount > 0) {
                                    requireView().findViewById<View>(R.id.stubHealthCard).gone()
                                    requireView().findViewById<Group>(R.id.groupHealthCard)
                                        .visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<View>(R.id.stubHealthCard).show()
                                    requireView().findViewById<Group>(R.id.groupHealthCard)
                                        .visibility = View.INVISIBLE
                                }
                                // The shimmer and the refresh spinner are cleared only at the end
                                // of a SUCCESS, after the list and the stub have been updated.
                                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerHealthCards).stop()
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                                    false
                            }
                            // ERROR and EMPTY behave alike: if cards are already shown the shimmer
                            // stops, and if there are none it keeps running as a placeholder; in
                            // both cases the refresh spinner is cleared.
                            Resource.Status.ERROR -> {
                                if (adapter.itemCount > 0) {
                                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerHealthCards).stop()
                                } else {
                                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerHealthCards).start()
                                }
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                                    false
                            }
                            // LOADING only starts the shimmer and leaves the refresh spinner for
                            // the outcome to clear.
                            Resource.Status.LOADING -> {
                                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerHealthCards).start()
                            }
                            Resource.Status.EMPTY -> {
                                if (adapter.itemCount > 0) {
                                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerHealthCards).stop()
                                } else {
                                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerHealthCards).start()
                                }
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                                    false
                            }
                            else -> {
                                //Nothing
                            }
                        }
                    }
                }
            })

        // Skipped when there is no user or the user has no id, so the shimmer and the stub stay as
        // the layout declares them.
        user?.let {
            it.id?.let { it1 -> userViewModel.getHealthCards(it1) }
        }
    }

    /**
     * Called only from onViewCreated, so a change to the remote flag takes effect only when the
     * view is next created.
     */
    private fun setupTravelLayout() {
        // Check travellers module maintenance mode
        if (BaseAppController.remoteConfig.isArrivalModuleUnderMaintenance) {
            requireView().findViewById<FrameLayout>(R.id.layoutTravellers).visibility = View.GONE
            return
        }
        // Reached only when the module is not under maintenance, and it sets the section visible
        // whatever the layout declares.
        requireView().findViewById<FrameLayout>(R.id.layoutTravellers).visibility = View.VISIBLE
    }
}
