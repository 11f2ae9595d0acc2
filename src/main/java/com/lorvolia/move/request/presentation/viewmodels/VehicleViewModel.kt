/*
 * Wraps the repository calls that list, add, edit and delete vehicles as LiveData of Resource for
 * the UI. Each operation has its own LiveData, so their states never overwrite each other. Every
 * method posts loading and then subscribes. A true status posts success with the payload, a false
 * one posts an error with the server message, and a failed stream posts an error from
 * getMessageResValue. All subscriptions share one CompositeDisposable, which onCleared empties.
 */
package com.lorvolia.move.request.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.move.request.data.repos.VehicleRepository
import com.lorvolia.move.request.domain.models.User
import com.lorvolia.move.request.domain.responses.VehicleResponse

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class VehicleViewModel : ViewModel() {

    private val disposables = CompositeDisposable()
    private val vehicleRepository = VehicleRepository()
    /**
     * Receives the getVehicles result, and its payload type is User, unlike the other three
     * LiveData fields.
     */
    val resource: MutableLiveData<Resource<User>> = MutableLiveData()
    val data: MutableLiveData<Resource<VehicleResponse>> = MutableLiveData()
    val editData: MutableLiveData<Resource<Boolean>> = MutableLiveData()
    val deleteData: MutableLiveData<Resource<VehicleResponse>> = MutableLiveData()

    /**
     * Size 10 and page 0 are the defaults, and they go to the repository unchanged. Language is
     * passed as given, so an explicit null reaches the repository too.
     */
    fun getVehicles(userId: String, language: String? = "en", size: Int = 10, page: Int = 0, token: String?) {
        resource.value = Resource.loading()
        disposables.add(vehicleRepository.getVehicles(userId, language, size, page, token)
            .subscribe(Consumer { result ->
                if (result.status)
                    resource.value = Resource.success(result.data)
                else
                    resource.value = Resource.error(result.message)

            }, Consumer {
                resource.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))

    }

    // Add car
    fun addCar(userId: String, params: HashMap<String, String>, token: String? = null) {
        data.value = Resource.loading()
        disposables.add(vehicleRepository.addVehicle(userId, params, token)
            .subscribe(Consumer { result ->
                if (result.status)
                    data.value = Resource.success(result.data)
                else
                    data.value = Resource.error(result.message)

            }, Consumer {
                data.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))
    }

    // Edit car
    fun editCar(vehicleId: String, userId: String, params: HashMap<String, String>, token: String? = null) {
        editData.value = Resource.loading()
        disposables.add(vehicleRepository.editCar(vehicleId, userId, params, token)
            .subscribe(Consumer { result ->
                if (result.status)
                    // In this branch result.status is true, so success always carries true and the
                    // response data is not forwarded.
                    editData.value = Resource.success(result.status)
                else
                    editData.value = Resource.error(result.message)

            }, Consumer {
                editData.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))
    }

    /**
     * Unlike the other three calls, this one takes no token, so the repository receives only the
     * two ids.
     */
    fun deleteCar(userId: String, vehicleId: String) {
        deleteData.value = Resource.loading()
        disposables.add(vehicleRepository.deleteCar(userId, vehicleId)
            .subscribe(Consumer { result ->
                if (result.status)
                    deleteData.value = Resource.success(result.data)
                else
                    deleteData.value = Resource.error(result.message)

            }, Consumer {
                deleteData.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing disposes of every pending subscription, so no later result sets LiveData after
        // the ViewModel is gone. The container itself stays usable.
        disposables.clear()
    }
}
