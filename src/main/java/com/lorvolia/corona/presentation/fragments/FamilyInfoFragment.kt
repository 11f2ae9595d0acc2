/*
 * A bottom sheet form collects one family member's personal details and health answers, then
 * submits them through the activity-scoped TravelViewModel. Gender and the three yes/no chip
 * answers are stored by listeners as they change. Text fields are read only when Save is pressed.
 * Save runs isValidate first, then needs a current user with a non-null id, or nothing is sent.
 * The map goes out with AppController.currentTravelRequestId, so that id must be set before Save
 * is pressed.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.ValidationUtils
import com.lorvolia.base.utils.extensions.getTextContent
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.viewmodels.TravelViewModel
import com.lorvolia.corona.utils.setSingleOnClickListener
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.datepicker.DateValidatorPointBackward
import kotlinx.android.synthetic.main.fragment_family_info.view.*
import java.util.Locale

class FamilyInfoFragment : BottomSheetDialogFragment() {

    /**
     * activityViewModels gives this sheet the same TravelViewModel instance the host activity
     * holds, so state outlives the dismissed sheet.
     */
    private val placesViewModel: TravelViewModel by activityViewModels()
    /**
     * Starts as "male", so an untouched radio group still sends a value; only the two known radio
     * ids change it.
     */
    private var gender: String = "male"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The custom theme has to be set in onCreate, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_family_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().etDob.setOnClickListener {
            // DateValidatorPointBackward.now() allows only today or earlier; the picked value is
            // written back using the given format pattern.
            DateUtils.datePicker(
                childFragmentManager,
                DateValidatorPointBackward.now(),
                onDateSelected = {
                    requireView().etDob.setText(DateUtils.getFormattedDate(it, "%02d-%02d-%02d"))
                })
        }

        requireView().radioGroupGender.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radioMale -> gender = "male"
                R.id.radioFemale -> gender = "female"
            }
        }

        // These locals are captured by the chip listeners and the Save handler, so they persist
        // for this view. Each starts as "no", so an unanswered question is sent as "no".
        var isInCloseContactWithIn14Days = "no"
        var haveSymptomsInPast3Days  = "no"
        var haveUAEHealthInsurance = "no"

        requireView().chipsGroupCoronaSymptoms.setOnCheckedChangeListener { chipGroup, _ ->
            requireView().chipsGroupCoronaSymptoms.let {
                // The id comes from the group's checkedChipId, not the listener argument. If the
                // selection is cleared, neither branch matches and the last answer is kept.
                when (it.checkedChipId) {
                    R.id.chipSymptomsYes -> haveSymptomsInPast3Days = "yes"
                    R.id.chipSymptomsNo -> haveSymptomsInPast3Days = "no"
                }
            }
        }

        requireView().chipsGroupCloseProximity.setOnCheckedChangeListener { g, _ ->
            requireView().chipsGroupCloseProximity.let {
                // Same pattern as the symptoms group: a cleared selection leaves the previous
                // value.
                when (it.checkedChipId) {
                    R.id.chipCloseProximityYes -> isInCloseContactWithIn14Days = "yes"
                    R.id.chipCloseProximityNo -> isInCloseContactWithIn14Days = "no"

                }
            }
        }

        requireView().chipsGroupHealthInsurance.setOnCheckedChangeListener { g, _ ->
            requireView().chipsGroupHealthInsurance.let {
                // Same pattern again; any other chip id leaves haveUAEHealthInsurance unchanged.
                when (it.checkedChipId) {
                    R.id.chipInsurancYes -> haveUAEHealthInsurance = "yes"
                    R.id.chipInsuranceNo -> haveUAEHealthInsurance = "no"

                }
            }
        }
        requireView().btnSave.setSingleOnClickListener {
            // A failed check returns without building the map. It also leaves the sheet open, so
            // the user can fix the marked field.
            if (isValidate()) {
                AppController.instance.currentUser?.let { user ->
                    user.id?.let { userId ->
                        val data = hashMapOf<String, String>(
                            "firstName" to requireView().etFirstName.getTextContent(),
                            "lastName" to requireView().etSurname.getTextContent(),
                            "DOB" to requireView().etDob.getTextContent(),
                            "emiratesID" to requireView().etEmiratesId.getTextContent(),
                            "passportNumber" to requireView().etPassportNumber.getTextContent()
                                .toUpperCase(Locale.ENGLISH),
                            "gender" to gender,
                            "isDiagnosedAsCOVIDPatient" to requireView().etQuesCovidDiagnosed.getTextContent(),
                            "isInCloseContactWithIn14Days" to isInCloseContactWithIn14Days,
                            "haveSymptomsInPast3Days" to haveSymptomsInPast3Days,
                            "haveUAEHealthInsurance" to haveUAEHealthInsurance,
                            "traveldInLast14Days" to requireView().etQuesTravelledLast14Days.getTextContent()
                        )

                        // The map's keys are the field names sent with the request, so renaming a
                        // key changes what gets submitted.
                        placesViewModel.addFamilyTravelRequest(
                            userId,
                            AppController.currentTravelRequestId,
                            data
                        )
                    }
                }
            }
        }

        requireView().btnCancel.setOnClickListener {
            // Cancel only closes the sheet; the entered values and chip answers are dropped with
            // the view.
            dismiss()
        }

        // Prefill the form with sample values when debug data is enabled
        if (ApiManger.DEBUG_DATA) {

            requireView().etFirstName.setText("Sample")
            requireView().etSurname.setText("Tester")
            requireView().etDob.setText("1990-07-07")
            requireView().etPassportNumber.setText("ANC9K2")
            requireView().etQuesCovidDiagnosed.setText("AXA")
            requireView().etQuesTravelledLast14Days.setText("Germany")
        }

    }

    /**
     * Fields are checked in this order: first name, surname, passport, then date of birth. &&
     * stops at the first failure, so only that field's layout shows an error. Emirates ID and the
     * two question texts are not checked here and are sent as entered, even when empty.
     */
    private fun isValidate(): Boolean {

        return ValidationUtils.isValidInput(
            requireView().etFirstName,
            requireView().tilFirstName,
            getString(R.string.hint_first_name)
        ) && ValidationUtils.isValidInput(
            requireView().etSurname,
            requireView().tilSurname,
            getString(R.string.lbl_surname)
        ) && ValidationUtils.isValidInput(
            requireView().etPassportNumber,
            requireView().tilPassport,
            getString(R.string.hint_passport_number)
        ) && ValidationUtils.isValidInput(
            requireView().etDob,
            requireView().tilDob,
            getString(R.string.hint_dob)
        )
    }

}
