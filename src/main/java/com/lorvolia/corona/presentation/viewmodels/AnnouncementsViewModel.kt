/*
 * Loads announcements for the UI, either a page of them or a single one by id, and publishes each
 * request's state as a Resource in LiveData. Each call first posts loading, then subscribes to the
 * repository's stream and posts success or error when the stream ends. Every subscription is kept
 * in a CompositeDisposable that is cleared with the ViewModel.
 */
package com.lorvolia.corona.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.corona.data.repos.AnnouncementsRepository
import com.lorvolia.corona.domain.models.Announcement
import com.lorvolia.corona.domain.responses.AnnouncementResponse

import io.reactivex.disposables.CompositeDisposable

class AnnouncementsViewModel : ViewModel() {
    /**
     * Holds every subscription started here so that onCleared can cancel them together; repeated
     * calls add more entries instead of replacing earlier ones.
     */
    private val disposables = CompositeDisposable()
    private val announcementsRepository = AnnouncementsRepository()
    val resource = MutableLiveData<Resource<AnnouncementResponse>>()
    val announcement = MutableLiveData<Resource<Announcement>>()

    /**
     * With no arguments this asks for page 0 with three items in English, with no text or date
     * filter, and the result lands in resource.
     */
    fun getAnnouncementsList(
        language: String? = "en",
        text: String? = null,
        createdAt: String? = null,
        size: Int = 3,
        page: Int = 0
    ) {
        resource.value = Resource.loading()
        disposables.add(
            announcementsRepository
                .getAnnouncements(language, text, createdAt, size, page)
                .subscribe(
                    { response ->
                        if (response.status)
                            // A response whose status is false still reaches this callback; only
                            // its data is published on success, and otherwise its message becomes
                            // the error.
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

    fun getAnnouncementsById(id: String, language: String? = "en") {
        announcement.value = Resource.loading()
        disposables.add(
            announcementsRepository.getAnnouncementById(id, language)
                .subscribe(
                    { response ->
                        announcement.value = Resource.success(response)
                    },
                    { error ->
                        announcement.value = Resource.error(error.getMessageResValue())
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
