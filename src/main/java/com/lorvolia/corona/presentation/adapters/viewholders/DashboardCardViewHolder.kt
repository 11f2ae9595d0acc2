/*
 * Binds a dashboard card row, setting its icon, title and description from either an `Information`
 * variant or a plain `InformationCard`. The holder is its own `LifecycleOwner`, so the press card
 * can observe the shared `newPressReleaseNotification` LiveData and toggle its badge. The
 * lifecycle starts at INITIALIZED, moves to STARTED on `markAttach` and to DESTROYED on
 * `markDetach`. The badge therefore updates only between those two calls.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.models.Information
import com.lorvolia.corona.domain.models.InformationCard

class DashboardCardViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView), LifecycleOwner {

    /**
     * Backs `getLifecycle`; its state decides whether observers registered in `bind` receive
     * values.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)

    init {
        // Starting at INITIALIZED keeps observers added before `markAttach` inactive until the
        // state reaches STARTED.
        lifecycleRegistry.markState(Lifecycle.State.INITIALIZED)
    }

    private val ivIcon by lazy { itemView.findViewById<ImageView>(R.id.ivIcon) }
    private val tvTitle by lazy { itemView.findViewById<CustomTextView>(R.id.tvTitle) }
    private val tvDescription by lazy { itemView.findViewById<CustomTextView>(R.id.tvDescription) }
    val viewNotificationBadge by lazy { itemView.findViewById<View>(R.id.viewNotificationBadge) }

    fun bind(type: Information) {
        val data = when (type) {
            is Information.HealthCard -> type.cardData
            is Information.Press -> {
                // LiveData delivers to this observer only while the holder is at least STARTED,
                // and ignores registration once it is DESTROYED. INVISIBLE hides the badge but
                // keeps its layout space.
                AppController.getInstance().newPressReleaseNotification.observe(
                    this,
                    Observer { newNotification ->
                        viewNotificationBadge.visibility =
                            if (newNotification) View.VISIBLE else View.INVISIBLE
                    })

                // `postValue` seeds the flag asynchronously from the stored preference. A missing
                // preference reads as false, which hides the badge.
                AppController.getInstance().newPressReleaseNotification.postValue(
                    AppController.getInstance().getBoolPrefs("ReleaseNotificationsBadge", false)
                )
                type.cardData
            }
            is Information.Treatments -> type.cardData
            is Information.Stats -> type.cardData
            is Information.Symptoms -> type.cardData
            is Information.Preventions -> type.cardData
            is Information.TravelingDubai -> type.cardData
            is Information.TravelHistory -> type.cardData
            is Information.Guidelines -> type.cardData
            is Information.FAQs -> type.cardData
        }

        // With a null context, the icon and texts are left unchanged; `title` and `description`
        // are string resource ids resolved by `getString`.
        itemView.context?.run {
            ivIcon.setImageResource(data.icon)
            tvTitle.text = getString(data.title)
            tvDescription.text = getString(data.description)
        }
    }

    fun bind(info: InformationCard) {
        itemView.context?.run {
            ivIcon.setImageResource(info.icon)
            tvTitle.text = getString(info.title)
            tvDescription.text = getString(info.description)
        }
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    /**
     * Reaching STARTED activates the press badge observer.
     */
    fun markAttach() {
        lifecycleRegistry.markState(Lifecycle.State.STARTED)
    }

    fun markDetach() {
        // DESTROYED is final for a `LifecycleRegistry`, so observers added by later binds are
        // ignored.
        lifecycleRegistry.markState(Lifecycle.State.DESTROYED)
    }
}
