/*
 * Defines the fixed set of information sections shown as dashboard cards, each a singleton that
 * builds its InformationCard from drawable, string and color resource ids. Every section
 * implements CardData, and the base class exposes the result through the cardData property, so a
 * caller holding any Information can read its card without a type check. Some sections also expose
 * detail lists that are rebuilt on every read. The objects are Parcelable so a chosen section can
 * be written to a Parcel; HealthCard's card is the only one that depends on outside state, the
 * current user held by AppController.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcelable
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import kotlinx.android.parcel.Parcelize

sealed class Information {

    // Every kind is a CardData; the dashboard cards read it as a property.
    val cardData: InformationCard
        /**
         * The JvmName avoids a JVM signature clash: the default getter would be named
         * getCardData(), the same signature as the CardData method each subclass overrides. The
         * cast throws ClassCastException for any subclass that does not implement CardData.
         */
        @JvmName("cardDataValue") get() = (this as CardData).getCardData()

    /**
     * As an object with no constructor properties, Parcelize writes nothing for it and hands back
     * the same singleton when read.
     */
    @Parcelize
    object Symptoms : Information(), CardData, Parcelable {

        // Dashboard summary card; the tint and banner are left at their defaults.
        override fun getCardData(): InformationCard {
            return InformationCard(
                R.drawable.ic_dashboard_symptoms,
                R.string.lbl_symptoms,
                R.string.msg_symptoms
            )
        }

        // Builds a new list on each read, five cards in display order, each with a title, message,
        // tint color and banner drawable; callers may change the returned list without affecting
        // later reads.
        val symptomsList: ArrayList<InformationCard>
            get() {
                val list = ArrayList<InformationCard>()
                list.add(
                    InformationCard(
                        R.drawable.symp_runny_nose,
                        R.string.symp_runny_nose,
                        R.string.msg_symp_runny_nose,
                        R.color.info_card1,
                        R.drawable.banner_runny_nose
                    )
                )
                list.add(
                    InformationCard(
                        R.drawable.symp_soar_throat,
                        R.string.symp_sore_throat,
                        R.string.msg_symp_soar_throat,
                        R.color.info_card2,
                        R.drawable.banner_cough
                    )
                )
                list.add(
                    InformationCard(
                        R.drawable.symp_cough,
                        R.string.symp_cough,
                        R.string.msg_symp_cough,
                        R.color.info_card3,
                        R.drawable.banner_fever
                    )
                )
                list.add(
                    InformationCard(
                        R.drawable.symp_fever,
                        R.string.symp_fever,
                        R.string.msg_symp_fever,
                        R.color.info_card4,
                        R.drawable.banner_runny_nose
                    )
                )
                list.add(
                    InformationCard(
                        R.drawable.symp_breathing,
                        R.string.symp_difficult_breathing,
                        R.string.msg_symp_difficult_breathing,
                        R.color.info_card5,
                        R.drawable.banner_runny_nose
                    )
                )
                return list
            }
    }

    @Parcelize
    object Preventions : Information(), CardData, Parcelable {
        override fun getCardData(): InformationCard {
            // Dashboard summary card; like the other sections' summaries it passes only icon,
            // title and description.
            return InformationCard(
                R.drawable.ic_dashboard_preventions,
                R.string.lbl_prevention,
                R.string.msg_prevention
            )
        }

        /**
         * Also rebuilt per read, with five cards; no banner is passed, so each keeps
         * InformationCard's default banner of -1.
         */
        val preventionsList: ArrayList<InformationCard>
            get() {
                val list = ArrayList<InformationCard>()
                list.add(
                    InformationCard(
                        R.drawable.prev_mask,
                        R.string.prev_mask,
                        R.string.msg_prev_mask,
                        R.color.info_card1
                    )
                )
                list.add(
                    InformationCard(
                        R.drawable.prev_sanitizer,
                        R.string.prev_sanitizer,
                        R.string.msg_prev_sanitizer,
                        R.color.info_card2
                    )
                )
                list.add(
                    InformationCard(
                        R.drawable.prev_mask,
                        R.string.prev_mask,
                        R.string.lorem_ipsum,
                        R.color.info_card3
                    )
                )
                list.add(
                    InformationCard(
                        R.drawable.prev_isolation,
                        R.string.prev_self_isolation,
                        R.string.msg_prev_self_isolation,
                        R.color.info_card4
                    )
                )
                list.add(
                    InformationCard(
                        R.drawable.prev_water,
                        R.string.prev_mask,
                        R.string.lorem_ipsum,
                        R.color.info_card5
                    )
                )
                return list
            }
    }

    @Parcelize
    object Treatments : Information(), CardData, Parcelable {
        override fun getCardData(): InformationCard {
            return InformationCard(
                R.drawable.ic_dashboard_treatments,
                R.string.lbl_procedures,
                R.string.msg_procedures
            )
        }
    }

    @Parcelize
    object Stats : Information(), CardData, Parcelable {
        override fun getCardData(): InformationCard {
            return InformationCard(
                R.drawable.ic_dashboard_stats,
                R.string.lbl_statistics,
                R.string.msg_statistics
            )
        }
    }

    @Parcelize
    object Press : Information(), CardData, Parcelable {
        override fun getCardData(): InformationCard {
            return InformationCard(
                R.drawable.ic_dashboard_press,
                R.string.lbl_press,
                R.string.msg_press
            )
        }
    }

    @Parcelize
    object HealthCard : Information(), CardData, Parcelable {
        /**
         * Reads the current user on every call, with no caching, so the result can change between
         * calls as currentUser changes. A traveller gets the landing card title and message; a
         * null user or a non-traveller falls through to the health card, and both cases share the
         * QR code icon. For example, with no user set, currentUser is null and the health card is
         * returned.
         */
        override fun getCardData(): InformationCard {
            val currentUser = AppController.instance.currentUser
            if (currentUser != null) {
                if (currentUser.isTraveller()) {
                    return InformationCard(
                        R.drawable.ic_qr_code,
                        R.string.lbl_landing_card,
                        R.string.msg_landing_card
                    )
                }
            }
            return InformationCard(
                R.drawable.ic_qr_code,
                R.string.lbl_health_card,
                R.string.msg_health_card
            )
        }
    }

    @Parcelize
    object FAQs : Information(), CardData, Parcelable {
        override fun getCardData(): InformationCard {
            return InformationCard(
                R.drawable.ic_dashboard_faqs,
                R.string.lbl_faqs,
                R.string.msg_faqs
            )
        }
    }

    @Parcelize
    object Guidelines : Information(), CardData, Parcelable {
        override fun getCardData(): InformationCard {
            return InformationCard(
                R.drawable.ic_dashboard_guidelines,
                R.string.lbl_guidelines,
                R.string.msg_guidelines
            )
        }
    }

    @Parcelize
    object TravelingDubai : Information(), CardData, Parcelable {

        override fun getCardData(): InformationCard {
            // The description slot carries the create-request label rather than a message string.
            return InformationCard(
                R.drawable.ic_plane,
                R.string.lbl_traveling_to_dubai,
                R.string.lbl_create_request
            )
        }

        /**
         * Fresh two-item list per read, plane first and car second, each with its own tint and
         * banner.
         */
        val travelTypes: ArrayList<InformationCard>
            get() {
                val list = ArrayList<InformationCard>()
                list.add(
                    InformationCard(
                        R.drawable.ic_plane,
                        R.string.symp_runny_nose,
                        R.string.msg_symp_runny_nose,
                        R.color.info_card1,
                        R.drawable.banner_runny_nose
                    )
                )
                list.add(
                    InformationCard(
                        R.drawable.ic_car,
                        R.string.symp_sore_throat,
                        R.string.msg_symp_soar_throat,
                        R.color.info_card2,
                        R.drawable.banner_cough
                    )
                )
                return list
            }

    }

    @Parcelize
    object TravelHistory : Information(), CardData, Parcelable {

        override fun getCardData(): InformationCard {
            return InformationCard(
                R.drawable.ic_travel_history_v2,
                R.string.lbl_traveling_history,
                R.string.msg_traveling_history
            )
        }
    }

    /**
     * Implemented by every section here; the cardData property on Information casts to this
     * interface to reach the card.
     */
    interface CardData {
        fun getCardData(): InformationCard
    }
}
