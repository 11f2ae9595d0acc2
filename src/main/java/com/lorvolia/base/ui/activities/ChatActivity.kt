package com.lorvolia.base.ui.activities

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.R
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.core.BaseConsts
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.domain.models.Message
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.base.ui.viewmodels.ChatsViewModel
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast

/**
 * The chat between a patient and the doctor: the messages of the patient's chat, a box to send
 * one, and, when a call session is given, a button that calls the other side. Opening the screen
 * marks the messages read; a chat push refreshes it.
 */
class ChatActivity : BaseActivity() {

    private val viewModel: ChatsViewModel by viewModels()
    private val adapter = MessagesAdapter()
    private lateinit var myId: String
    private lateinit var receiverId: String
    private lateinit var patientId: String
    private var token = ""
    private var session: CallSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setResult(RESULT_OK) // a chat opened from a notification goes on to the dashboard
        intent.extras?.run {
            myId = getString(BaseConsts.EXTRAS_MY_ID, "")
            receiverId = getString(BaseConsts.EXTRAS_RECEIVER_ID, "")
            patientId = getString(BaseConsts.EXTRAS_PATIENT_ID, "")
            token = getString(BaseConsts.EXTRAS_TOKEN, "")
            session = getParcelable(BaseConsts.EXTRAS_CALL_SESSION)
        }
        val rvMessages = findViewById<RecyclerView>(R.id.rvMessages)
        rvMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        rvMessages.adapter = adapter

        findViewById<View>(R.id.btnCall).run {
            if (session == null) gone() else show()
            setOnClickListener { session?.let { makeOutgoingCallWith(it, token) } }
        }
        val etMessage = findViewById<CustomEditText>(R.id.etMessage)
        findViewById<View>(R.id.btnSend).setOnClickListener {
            val text = etMessage.text.toString().trim()
            if (text.isNotEmpty()) {
                viewModel.postMessage(
                    hashMapOf("message" to text, "senderId" to myId, "receiverId" to receiverId, "patientId" to patientId),
                    token
                )
                etMessage.setText("")
            }
        }

        viewModel.resource.observe(this) { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> resource.data?.let {
                    adapter.setItems(ArrayList(it.chatData.asReversed())) // the server pages newest first
                    rvMessages.scrollToPosition(adapter.itemCount - 1)
                }
                Resource.Status.ERROR -> showErrorToast(resource)
                else -> {}
            }
        }
        viewModel.dataPosted.observe(this) { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> resource.data?.let {
                    adapter.appendItems(arrayListOf(it.chatData))
                    rvMessages.scrollToPosition(adapter.itemCount - 1)
                }
                Resource.Status.ERROR -> showErrorToast(resource)
                else -> {}
            }
        }
        BaseAppController.newChatMessageNotification.observe(this) { if (it == true) loadMessages() }
        viewModel.markRead(hashMapOf("patientId" to patientId, "userId" to myId), token)
        loadMessages()
    }

    private fun loadMessages() = viewModel.getChat(patientId, token, PAGE_SIZE, 0)

    private inner class MessagesAdapter : BaseRecyclerAdapter<Message, MessageViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MessageViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false)
        )

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val message = getItems()[position]
            val mine = message.senderId == myId
            holder.layout.gravity = if (mine) Gravity.END else Gravity.START
            holder.tvMessage.setBackgroundResource(if (mine) R.drawable.bg_message_mine else R.drawable.bg_message_other)
            holder.tvMessage.text = message.message
            holder.tvTime.text = DateUtils.format(DateUtils.toDate(message.createdAt), "MMM d, hh:mm a")
        }
    }

    private class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout = view as LinearLayout
        val tvMessage: TextView = view.findViewById(R.id.tvMessage)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
    }

    companion object {
        private const val PAGE_SIZE = 50
    }
}
