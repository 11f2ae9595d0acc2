/*
 * Fetches plate sources, areas and transportation types as three independent requests. Each one
 * publishes loading, then success or error, to its own LiveData. On success each request appends
 * the item titles, in response order, to a matching string list before success is published. A
 * response with status false yields an error with the server's message. A thrown failure yields an
 * error with the message resource from getMessageResValue.
 */
package com.lorvolia.move.request.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.move.request.data.repos.GeneralRepository
import com.lorvolia.move.request.domain.responses.AreasResponse
import com.lorvolia.move.request.domain.responses.PlateSourceResponse
import com.lorvolia.move.request.domain.responses.TransportationTypesResponse
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale

class GeneralViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    /**
     * Created directly here rather than passed in, so every instance of this view model has its
     * own repository.
     */
    private val generalRepository = GeneralRepository()
    val plateSources = MutableLiveData<Resource<PlateSourceResponse>>()
    val areas = MutableLiveData<Resource<AreasResponse>>()
    val transportationTypes = MutableLiveData<Resource<TransportationTypesResponse>>()
    /**
     * These title lists are appended to on each successful call and are never cleared in this
     * class.
     */
    val plateSourcesStringList = ArrayList<String>()
    val areasStringList = ArrayList<String>()
    val transportationTypesStringList = ArrayList<String>()

    fun getPlateSources(language: String = Locale.ENGLISH.language) {

        plateSources.value = Resource.loading()

        disposables.add(
            generalRepository.getPlateSources(
                language
            )
                .subscribe(
                    { response ->
                        if (response.status) {
                            // Titles are added before success is posted, so observers reacting to
                            // success find the list already filled.
                            response.data.plateSources.forEach {
                                plateSourcesStringList.add(it.title)
                            }
                            plateSources.value = Resource.success(response.data)
                        } else {
                            // status false is a handled server-side failure, so the server's own
                            // message is passed on.
                            plateSources.value = Resource.error(response.message)
                        }
                    }, {
                        // Failures thrown by the stream, such as network errors, land here instead
                        // of in the status check.
                        plateSources.value = Resource.error(it.getMessageResValue())
                        it.printStackTrace()
                    }
                )
        )
    }


    fun getAreas(language: String = Locale.ENGLISH.language) {

        areas.value = Resource.loading()

        disposables.add(
            generalRepository.getAreas(
                language
            )
                .subscribe(
                    { response ->
                        if (response.status) {
                            // Same pattern as plate sources: titles are collected first, then
                            // success is published.
                            response.data.areas.forEach {
                                areasStringList.add(it.title)
                            }
                            areas.value = Resource.success(response.data)
                        } else {
                            areas.value = Resource.error(response.message)
                        }
                    }, {
                        areas.value = Resource.error(it.getMessageResValue())
                        it.printStackTrace()
                    }
                )
        )
    }


    fun getTransportationTypes(language: String = Locale.ENGLISH.language) {

        transportationTypes.value = Resource.loading()

        disposables.add(
            generalRepository.getTransportationTypes(
                language
            )
                .subscribe(
                    { response ->
                        if (response.status) {
                            // Same pattern again, filling transportationTypesStringList before
                            // success is published.
                            response.data.transportationTypes.forEach {
                                transportationTypesStringList.add(it.title)
                            }
                            transportationTypes.value = Resource.success(response.data)
                        } else {
                            transportationTypes.value = Resource.error(response.message)
                        }
                    }, {
                        transportationTypes.value = Resource.error(it.getMessageResValue())
                        it.printStackTrace()
                    }
                )
        )
    }

    override fun onCleared() {
        super.onCleared()
        // clear disposes the running subscriptions but leaves the container usable.
        disposables.clear()
    }
}
