/*
 * Loads every move-request configuration list in one repository call, keeps the lists in memory
 * for id lookups and reports progress through configDataResponse. getAllConfigData first publishes
 * loading. On success it replaces the five lists, resolves the four transportation ids and only
 * then publishes success, so observers of success read the new lists and ids. The lookup helpers
 * return null and the ids stay empty until a load succeeds.
 */
package com.lorvolia.move.request.presentation.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.move.request.data.repos.ConfigDataRepository
import com.lorvolia.move.request.domain.enums.TransportationTypeEnum
import com.lorvolia.move.request.domain.models.MoveArea
import com.lorvolia.move.request.domain.models.MoveReason
import com.lorvolia.move.request.domain.models.Occupation
import com.lorvolia.move.request.domain.models.PlateSource
import com.lorvolia.move.request.domain.models.TransportationType
import com.lorvolia.move.request.domain.responses.ConfigDataResponse
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale

class ConfigDataViewModel(
    app: Application,
    private val configDataRepository: ConfigDataRepository
) : AndroidViewModel(app) {

    private val disposables = CompositeDisposable()
    val configDataResponse = MutableLiveData<Resource<ConfigDataResponse>>()

    var occupations: ArrayList<Occupation> = ArrayList()
    var moveReasons: ArrayList<MoveReason> = ArrayList()
    var moveAreas: ArrayList<MoveArea> = ArrayList()
    var plateSources: ArrayList<PlateSource> = ArrayList()
    var transportationTypes: ArrayList<TransportationType> = ArrayList()

    /**
     * Each id is set only when a transportation type with the matching externalId arrives;
     * otherwise it keeps its previous value.
     */
    var publicTransportationId: String = ""
    var walkOrCycleTransportationId: String = ""
    var carTransportationId: String = ""
    var bikeTransportationId: String = ""

    fun getAllConfigData(language: String = Locale.ENGLISH.language) {

        configDataResponse.value = Resource.loading()

        disposables.add(
            configDataRepository.getAllConfigData(
                language
            )
                .subscribe(
                    { configDataResp ->
                        configDataResp?.let {
                            // Each list is replaced by the one in the response rather than merged
                            // with earlier results.
                            occupations = it.data.occupations.data
                            moveReasons = it.data.moveReasons.data
                            moveAreas = it.data.moveAreas.data
                            plateSources = it.data.plateSources.data
                            transportationTypes = it.data.transportationTypes.data

                            // Must run after transportationTypes is assigned, because it scans
                            // that list.
                            setTransportationTypeIds()

                            configDataResponse.value = Resource.success(it.data)
                        } ?: run {
                            // A null response is reported as empty rather than as an error, and
                            // the lists and ids are left unchanged.
                            configDataResponse.value = Resource.empty()
                            Log.d("Config", "Data is empty")
                        }
                    }, {
                        // Network or parsing failures become an error carrying a message resource
                        // value from getMessageResValue.
                        configDataResponse.value = Resource.error(it.getMessageResValue())
                        it.printStackTrace()
                    }
                )
        )
    }

    /**
     * map is used only for its side effects. Each type is compared with the four enum externalIds,
     * and types matching none are ignored. If two types share an externalId, the later one's _id
     * wins: for PUBLIC entries with ids a then b, publicTransportationId ends as b.
     */
    private fun setTransportationTypeIds() = transportationTypes.map {
        when (it.externalId) {
            TransportationTypeEnum.PUBLIC.externalId() -> {
                publicTransportationId = it._id
            }
            TransportationTypeEnum.WALK.externalId() -> {
                walkOrCycleTransportationId = it._id
            }

            TransportationTypeEnum.CAR.externalId() -> {
                carTransportationId = it._id
            }

            TransportationTypeEnum.BIKE.externalId() -> {
                bikeTransportationId = it._id
            }
        }
    }

    /**
     * Returns the first list entry with that _id, or null if none matches or the list is empty or
     * cleared.
     */
    fun getOccupationById(id: String) = occupations.firstOrNull {
        it._id == id
    }

    fun getMoveAreaById(id: String) = moveAreas.firstOrNull {
        it._id == id
    }

    fun getMoveReasonById(id: String) = moveReasons.firstOrNull {
        it._id == id
    }

    fun getPlaceSourceById(id: String) = plateSources.firstOrNull {
        it._id == id
    }

    fun getTransportationById(id: String) = transportationTypes.firstOrNull {
        it._id == id
    }

    override fun onCleared() {
        super.onCleared()
        // dispose, unlike clear, also makes the container dispose anything added to it later.
        disposables.dispose()
    }

    /**
     * Empties only the five lists; the transportation ids and the last configDataResponse value
     * are kept.
     */
    fun clearCollections() {
        occupations.clear()
        moveReasons.clear()
        moveAreas.clear()
        plateSources.clear()
        transportationTypes.clear()
    }
}
