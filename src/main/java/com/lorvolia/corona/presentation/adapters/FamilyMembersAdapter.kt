package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.responses.FamilyMember
import com.lorvolia.corona.presentation.adapters.viewholders.FamilyMemberViewHolder

/**
 * Adapter to Show the Family Members on the Family Location Page
 *
 * @property mCallback The Callback method/function/lambda to detect the Family Member Call Icon click (It Include a minor tap)
 *
 */
class FamilyMembersAdapter(
    private val mCallback: (view: View, familyMember: FamilyMember) -> Unit
) : BaseRecyclerAdapter<FamilyMember, FamilyMemberViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FamilyMemberViewHolder {
        // attachToRoot is false; RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_family_member, parent, false)
        return FamilyMemberViewHolder(view)
    }

    override fun onBindViewHolder(holder: FamilyMemberViewHolder, position: Int) {
        val familyMember = getItems()[position]
        holder.bind(familyMember)
        // Only the call icon is clickable; taps elsewhere on the row do nothing. Set again on
        // every bind so a recycled row calls its current member.
        holder.ivCallIcon.setOnClickListener {
            mCallback(it, familyMember)
        }
    }
}
