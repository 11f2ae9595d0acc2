package com.lorvolia.base.ui.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lorvolia.base.data.repos.ChatsRepository
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.domain.responses.ChatResponse
import com.lorvolia.base.domain.responses.MessageResponse
import com.lorvolia.base.domain.responses.UnreadMessagesResponse
import com.lorvolia.base.utils.extensions.messageResValue

import io.reactivex.disposables.CompositeDisposable

import java.util.HashMap

/**
 * Holds one LiveData per request kind; each value is set on the thread that runs the subscriber.
 */
class ChatsViewModel: ViewModel(){

    private val  disposables: CompositeDisposable = CompositeDisposable()

    private val chatsRepository = ChatsRepository()

    val resource = MutableLiveData<Resource<ChatResponse>>()
    val dataPosted = MutableLiveData<Resource<MessageResponse>>()
    val unreadMessagesResource = MutableLiveData<Resource<UnreadMessagesResponse>>()

    fun getChat(patientId:String,token:String,
                size:Int=10,
                page:Int=0){
        // Loading is published before the request so observers can show progress; every request
        // path then replaces it with exactly one success or error.
        resource.value = Resource.loading()
        disposables.add(chatsRepository.getChat(patientId,token,size,page)
            .subscribe({ response ->
                if (response.status)
                    resource.value = Resource.success(response.data)
                else
                    resource.value = Resource.error(response.message)
            },{                error ->
                resource.value = Resource.error(error.messageResValue.toInt())
                error.printStackTrace()
            }))
    }


    /**
     * Unlike the other calls, no loading state is published here, so observers only ever see a
     * final result.
     */
    fun getUnreadMessages(userId: String, token: String?) {
        disposables.add(chatsRepository.getUnreadMessages(userId, token)
            .subscribe({ response ->
                if (response.status)
                    unreadMessagesResource.value = Resource.success(response.data)
                else
                    unreadMessagesResource.value = Resource.error(response.message)
            },{                error ->
                unreadMessagesResource.value = Resource.error(error.messageResValue.toInt())
                error.printStackTrace()
            }))
    }




    fun postMessage(params:HashMap<String,String>, token:String){
        dataPosted.value = Resource.loading()
        disposables.add(chatsRepository.postMessage(params,token)
            .subscribe({ response ->
                if (response.status)
                    dataPosted.value = Resource.success(response.data)
                else
                    dataPosted.value = Resource.error(response.message)
            },{                error ->
                dataPosted.value = Resource.error(error.messageResValue.toInt())
                    error.printStackTrace()
            }))

    }

    /**
     * markRead reports into the same resource LiveData as getChat, so observers of the chat list
     * see its loading, success or error states too; the type matches because markRead's response
     * data is the ChatResponse payload.
     */
    fun markRead(params:HashMap<String,String>,token: String){
        resource.value = Resource.loading()
        disposables.add(chatsRepository.markRead(params,token)
            .subscribe({ response ->
                if (response.status)
                    resource.value = Resource.success(response.data)
                else
                    resource.value = Resource.error(response.message)
            },{                error ->
                resource.value = Resource.error(error.messageResValue.toInt())
                    error.printStackTrace()
            }))
    }

    /**
     * Clearing the disposables stops callbacks writing to LiveData after this ViewModel is gone.
     */
    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }


}
