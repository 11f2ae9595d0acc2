/*
 * Supplies PagedListActivity with the family-member adapter, title, layout and a request that
 * ignores the page number. Both view-model streams, the list and the answer to an addition, go
 * through showPage. Because total() keeps its default, the first page marks the list complete, so
 * no later page is requested and an addition's answer replaces the rows.
 */
package com.lorvolia.corona.presentation.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.responses.FamilyMember
import com.lorvolia.corona.domain.responses.FamilyMemberResponse
import com.lorvolia.corona.presentation.adapters.FamilyMembersAdapter
import com.lorvolia.corona.presentation.fragments.AddFamilyMemberDialogFragment
import com.lorvolia.corona.presentation.viewmodels.FamilyMemberViewModel
import kotlinx.android.synthetic.main.activity_family_members.*

/**
 * The patient's family contacts. The call icon of a row dials the member; the add button opens
 * AddFamilyMemberDialogFragment, and the server answers an addition with the whole list.
 */
class FamilyMembersListActivity : PagedListActivity<FamilyMember, FamilyMemberResponse>() {
    private val familyMemberViewModel: FamilyMemberViewModel by viewModels()
    // Without a signed-in user the id is empty, and the requests still go out with it.
    private val userId: String get() = AppController.instance.currentUser?.id ?: ""

    // The dial action opens the dialer with the member's stored phone; it does not place the call.
    override val adapter = FamilyMembersAdapter { _, member ->
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${member.phone}")))
    }
    override val titleRes = R.string.lbl_family_members
    override val layoutRes = R.layout.activity_family_members

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // List answers go straight to the base class, which sets the rows, the loading state and
        // the empty label.
        familyMemberViewModel.resource.observe(this, Observer { showPage(it) })
        familyMemberViewModel.data.observe(this, Observer {
            showPage(it)
            // The toast follows only a successful addition, after showPage has replaced the rows
            // with the returned list.
            if (it.status == Resource.Status.SUCCESS) showToast(getString(R.string.msg_family_member_added))
        })
        btnAddFamilyMember.setOnClickListener {
            // The dialog hands back the entered member, and it is sent as a map of name, phone and
            // relation for the current user.
            AddFamilyMemberDialogFragment.newInstance { member ->
                familyMemberViewModel.addFamilyMember(
                    userId,
                    hashMapOf("name" to member.name, "phone" to member.phone, "relation" to member.relation)
                )
            }.show(supportFragmentManager, "AddFamilyMember")
        }
        // Page 0 sets the loading flag and the refresh spinner before the first request.
        load(0)
    }

    // Every load, including pull to refresh, fetches the full list in the current language.
    override fun request(page: Int) = familyMemberViewModel.getFamilyMemberList(userId, BaseActivity.CURRENT_LANG)

    override fun rows(response: FamilyMemberResponse) = response.data
}
