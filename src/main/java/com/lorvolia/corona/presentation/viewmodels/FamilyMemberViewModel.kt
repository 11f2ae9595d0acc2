/*
 * Lists a user's family members and adds new ones, publishing each request's state as a Resource
 * in LiveData. The list goes to resource and the result of an add goes to data, so the two can be
 * observed apart. Both calls post loading first, then the whole response on success, or an error
 * if the status is false or the stream fails. Subscriptions are held in a CompositeDisposable that
 * is cleared in onCleared.
 */
package com.lorvolia.corona.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.corona.R
import com.lorvolia.corona.data.repos.FamilyMemberRepository
import com.lorvolia.corona.domain.responses.FamilyMemberResponse

import io.reactivex.disposables.CompositeDisposable

import java.util.HashMap

class FamilyMemberViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    private val familyMemberRepository = FamilyMemberRepository()
    val resource = MutableLiveData<Resource<FamilyMemberResponse>>()
    val data = MutableLiveData<Resource<FamilyMemberResponse>>()

    /**
     * A null size, page or language is handed to the repository as is; note that the repository
     * takes userId as its last argument.
     */
    fun getFamilyMemberList(
        userId: String,
        language: String? = null,
        size: Int? = null,
        page: Int? = null
    ) {
        resource.value = Resource.loading()
        // On a false status the server's message is dropped, and the fixed err_went_wrong string
        // resource is posted instead.
        disposables.add(
            familyMemberRepository
                .getFamilyMembers(language, size, page, userId)
                .subscribe(
                    { response ->
                        // The whole response is published rather than its data field; a false
                        // status is an error.
                        if (response.status)
                            resource.value = Resource.success(response)
                        else
                            resource.value = Resource.error(R.string.err_went_wrong)
                    },
                    { error ->
                        resource.value = Resource.error(error.getMessageResValue())
                        error.printStackTrace()
                    }
                )
        )
    }

    /**
     * params is forwarded unchanged together with userId, and success posts the same
     * FamilyMemberResponse type that the list uses.
     */
    fun addFamilyMember(
        userId: String,
        params: HashMap<String, String>
    ) {
        data.value = Resource.loading()
        disposables.add(
            familyMemberRepository
                .addFamilyMembers(userId, params)
                .subscribe(
                    { response ->
                        // As with the list, a false status is an error.
                        if (response.status)
                            data.value = Resource.success(response)
                        else
                            data.value = Resource.error(R.string.err_went_wrong)
                    },
                    { error ->
                        data.value = Resource.error(error.getMessageResValue())
                        error.printStackTrace()
                    }
                )
        )
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }
}
