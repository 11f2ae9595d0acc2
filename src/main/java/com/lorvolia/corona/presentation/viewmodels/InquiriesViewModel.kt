/*
 * Loads a user's inquiries and sends help requests, exposing each as a Resource in LiveData:
 * inquiry data goes to resource and the reply to a help request goes to support. Every call posts
 * loading first, then success or error when its stream ends. Subscriptions are collected in a
 * CompositeDisposable that is cleared in onCleared.
 */
package com.lorvolia.corona.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.corona.data.repos.InquiriesRepository
import com.lorvolia.corona.domain.responses.InquiryResponse
import com.lorvolia.corona.domain.responses.UserResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class InquiriesViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    private val inquiriesRepository = InquiriesRepository()
    val resource = MutableLiveData<Resource<InquiryResponse>>()
    val support = MutableLiveData<Resource<UserResponse>>()

    fun getInquiries(userId: String) {
        resource.value = Resource.loading()
        // Setting value has to happen on the main thread. Unlike needHelp, this chain adds no
        // schedulers, so it relies on the repository's stream to deliver there.
        disposables.add(
            inquiriesRepository
                .getInquiries(userId)
                .subscribe(
                    { response ->
                        if (response.status)
                            resource.value = Resource.success(response.data)
                        else
                            resource.value = Resource.error(response.message)
                    },
                    { error ->
                        resource.value = Resource.error(error.getMessageResValue())
                        error.printStackTrace()
                    }
                )
        )
    }

    fun needHelp(params: HashMap<String, String>) {
        support.value = Resource.loading()
        // Any emitted UserResponse is posted as success without a status check, and only a stream
        // failure becomes an error. The stream subscribes on the io scheduler and is observed on
        // the main thread, so these callbacks may set value.
        disposables.add(
            inquiriesRepository
                .needHelp(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        support.value = Resource.success(response)
                    },
                    { error ->
                        support.value = Resource.error(error.getMessageResValue())
                    }
                )
        )
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }
}
