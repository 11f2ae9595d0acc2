/*
 * Lets the user enter a car or bike with its plate, make, model, type and colour, and sends it to
 * VehicleViewModel either as a new vehicle or as an edit of the vehicle passed in the launching
 * intent. onCreate reads the intent and fills the make, model and type spinners and the colour
 * grid from raw JSON resources. In edit mode it then copies the saved vehicle into the form,
 * before the plate sources from ConfigDataViewModel are bound, because that binding preselects by
 * the title setData records. Listeners keep the chosen make, model, type and colour in fields;
 * btnSaveOnClick checks them and builds a string map for addCar or editCar. LiveData observers
 * show a progress view and close the screen with RESULT_OK on success.
 */
package com.lorvolia.move.request.presentation.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.FileUtils
import com.lorvolia.base.utils.ValidationUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.textContent
import com.lorvolia.move.request.R
import com.lorvolia.move.request.app.MoveAppBaseActivity
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.move.request.domain.models.PlateSource
import com.lorvolia.move.request.domain.models.Vehicle
import com.lorvolia.move.request.domain.models.VehicleColor
import com.lorvolia.move.request.domain.models.VehicleMake
import com.lorvolia.move.request.domain.models.VehicleModel
import com.lorvolia.move.request.domain.models.VehicleType
import com.lorvolia.move.request.domain.responses.VehicleResponse
import com.lorvolia.move.request.presentation.adapters.ColorAdapter
import com.lorvolia.move.request.presentation.viewmodels.ConfigDataViewModel
import com.lorvolia.move.request.presentation.viewmodels.VehicleViewModel
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_add_vehicle.*
import org.json.JSONException
import org.json.JSONObject

class AddVehicleActivity : MoveAppBaseActivity() {
    private var compositeDisposable = CompositeDisposable()
    private lateinit var vehicleViewModel: VehicleViewModel
    private var configDataViewModel: ConfigDataViewModel? = null
    private var userId: String = ""
    private var plateSources: List<PlateSource> = emptyList()
    /**
     * Vehicle being edited; it stays a blank Vehicle when adding, and its _id is only read in edit
     * mode.
     */
    private var vehicle: Vehicle = Vehicle()
    /**
     * These selections start as blank values or a "0" id, and btnSaveOnClick treats a "0" make,
     * colour or type id as not chosen for a car.
     */
    private var vehicleColor: VehicleColor = VehicleColor()
    private var vehicleMake: VehicleMake = VehicleMake("0")
    private var vehicleModel: VehicleModel = VehicleModel()
    private var vehicleType: VehicleType = VehicleType()
    /**
     * Set in onCreate whenever the intent carries any extras at all, even if there is no "Car"
     * parcelable among them.
     */
    var isEdit: Boolean = false
    /**
     * True when a position other than the first is chosen in spVehicle; bikes skip the make,
     * colour and type checks on save.
     */
    var isBike: Boolean = false
    /**
     * Index in colorsList of the highlighted colour, so that the next tap can clear it; starts at
     * 0.
     */
    var selectedPosition = 0
    /**
     * Written by setData from the edited vehicle's emirate and read by setPlateSources to
     * preselect the matching plate source.
     */
    var selectedPlateSourceTitle: String = ""

    // references to maps / data structures..
    private var makesList = arrayListOf<VehicleMake>()
    /**
     * modelsAdapter holds this same list object, so it is cleared and refilled in place rather
     * than replaced.
     */
    private var modelsList = arrayListOf<VehicleModel>()
    private var typesList = arrayListOf<VehicleType>()
    /**
     * Parsed once from raw JSON; the grid's click handler flips isSelected directly on these
     * objects.
     */
    private lateinit var colorsList: Array<VehicleColor>
    private lateinit var adapter: ColorAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_vehicle)

        // toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val tvToolbarTitle: CustomTextView = findViewById(R.id.tvToolbarTitle)
        tvToolbarTitle.text = getString(R.string.lbl_add_vehicle)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Taken from the app controller and may be null, in which case setPlateSources binds an
        // empty list.
        configDataViewModel = MovePermitAppController.getInstance().configDataViewModel

        vehicleViewModel = ViewModelProviders.of(this).get(VehicleViewModel::class.java)
        userId = MovePermitAppController.getInstance().getPrefs("UserId", "")

        //get vehicle data (if edit)
        intent.extras?.let {
            isEdit = true
            it.getParcelable<Vehicle>("Car")?.let { it1 -> vehicle = it1 }
        }

        // Position 0 is a car and shows layoutCarExtended; any other position counts as a bike and
        // hides it.
        spVehicle.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    isBike = false
                    layoutCarExtended.visibility = View.VISIBLE
                } else {
                    isBike = true
                    layoutCarExtended.visibility = View.GONE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // load static data from raw resource files
        loadVehiclesStaticInfo()

        // get help bottom sheet
        findViewById<LinearLayout>(R.id.layoutGetHelpBottomSheet).setOnClickListener {
            showToast("Activity not found!")
        }

        // Must run after loadVehiclesStaticInfo, because in edit mode setData there supplies the
        // selectedPlateSourceTitle used to preselect a plate source.
        setPlateSources()
        // vehicle adding observer
        setVehicleAddingObserver()
    }

    private fun setPlateSources() {
        plateSources = configDataViewModel?.plateSources ?: emptyList()
        val plateSourcesAdapter = ArrayAdapter(this, R.layout.item_dropdown_textview, plateSources)
        plateSourcesAdapter.setDropDownViewResource(R.layout.item_dropdown_textview)
        spPlateSource?.adapter = plateSourcesAdapter
        if (isEdit) {
            // Matches by title, the same value that save writes into emirate; indexOfFirst returns
            // -1 when no source has that title.
            spPlateSource.setSelection(plateSources.indexOfFirst { it.title == selectedPlateSourceTitle })
        }
    }

    private fun loadVehiclesStaticInfo() {
        // plate source
        spPlateSource.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {}

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        val gson = Gson()
        // models
        var jsonString = FileUtils.readStringFromRawResFile(resources, R.raw.vehicle_models)
        // The models file is kept as a JSONObject keyed by make id, with each value an array of
        // models, so models are parsed per make only when a make is picked.
        val jObjModel = JSONObject(jsonString)
        modelsList.clear()
        val modelsAdapter = ArrayAdapter<VehicleModel>(this, R.layout.item_dropdown_textview, modelsList)
        jsonString = ""
        // Until a make is picked, the model spinner shows only this placeholder.
        modelsList.add(VehicleModel("0", getString(R.string.lbl_select_model)))
        spCarModel.adapter = modelsAdapter
        spCarModel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Position 0 is the placeholder, so vehicleModel keeps its previous value;
                // callbacks without a row view are ignored as well.
                if (view != null && position > 0)
                    vehicleModel = modelsList[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Load Vehicles Makes
        jsonString = FileUtils.readStringFromRawResFile(resources, R.raw.vehicle_make)
        // using gson
        makesList.clear()
        makesList.add(VehicleMake("0", getString(R.string.lbl_select_make)))
        // The placeholder goes in first, so real makes start at index 1, which matches the
        // position > 0 checks in the listener.
        makesList.addAll(gson.fromJson(jsonString, Array<VehicleMake>::class.java))
        val makesAdapter = ArrayAdapter<VehicleMake>(this, R.layout.item_dropdown_textview, makesList)

        spCarMake.adapter = makesAdapter
        spCarMake.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (position > 0) {
                    vehicleMake = makesList[position]
                    // The "select model" placeholder stays at index 0, which the model listener
                    // ignores, so every real model can be picked.
                    modelsList.clear()
                    modelsList.add(VehicleModel("0", getString(R.string.lbl_select_model)))
                    // For example, picking a make whose makeId is "12" parses the array stored
                    // under the key "12" in the models file.
                    jsonString = jObjModel.getJSONArray(vehicleMake.makeId).toString()
                    modelsList.addAll(
                        gson.fromJson(
                            jsonString,
                            Array<VehicleModel>::class.java
                        )
                    )
                    // A model chosen earlier, such as the one setData restores, is kept only if
                    // the new make's list contains it; otherwise it falls back to a blank
                    // VehicleModel.
                    if (!modelsList.contains(vehicleModel)) vehicleModel = VehicleModel()
                    // Reassigning the same adapter and notifying it makes the spinner redraw from
                    // the refilled list.
                    spCarModel.adapter = modelsAdapter
                    modelsAdapter.notifyDataSetChanged()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        // Load Vehicles Type
        jsonString = FileUtils.readStringFromRawResFile(resources, R.raw.vehicle_types)
        typesList.clear()
        typesList.add(VehicleType("0", getString(R.string.lbl_select_type)))
        typesList.addAll(gson.fromJson(jsonString, Array<VehicleType>::class.java))
        val typeAdapter = ArrayAdapter<VehicleType>(this, R.layout.item_dropdown_textview, typesList)
        spVehicleType.adapter = typeAdapter
        spVehicleType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (position > 0)
                    // vehicleType keeps its blank default, whose typeId save checks against "0",
                    // until a real type is chosen.
                    vehicleType = typesList[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Load Vehicles Colors
        jsonString = FileUtils.readStringFromRawResFile(resources, R.raw.vehicle_colors_with_codes)

        colorsList = gson.fromJson(jsonString, Array<VehicleColor>::class.java)

        // With selectedPosition 0 and a tap on item 3, item 0 is unmarked and item 3 marked,
        // selectedPosition becomes 3 and vehicleColor points at item 3; then the whole grid is
        // redrawn.
        adapter = ColorAdapter(
            { _, _, position ->
                colorsList[selectedPosition].isSelected = false
                colorsList[position].isSelected = true
                selectedPosition = position
                vehicleColor = colorsList[position]
                if (recyclerView.adapter != null)
                    recyclerView.adapter!!.notifyDataSetChanged()
            },
            BaseActivity.CURRENT_LANG
        )

        val tabletSize = resources.getBoolean(R.bool.isTablet)
        // Eight colour columns where the isTablet resource is true, five otherwise.
        val columns = if (tabletSize) 8 else 5
        val mLayoutManager = GridLayoutManager(this, columns)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
        // The new ArrayList holds the same colour objects as colorsList, so isSelected changes
        // made through colorsList show in the grid.
        adapter.setItems(colorsList.toCollection(ArrayList()))

        // populate vehicle data (if edit)
        if (isEdit)
            // Runs only after every list is filled, because setData looks up positions in
            // makesList, modelsList, typesList and colorsList.
            setData(vehicle)
    }

    /**
     * Copies a saved vehicle into the form and the selection fields. Positions come from indexOf,
     * so whether one is found depends on how VehicleMake, VehicleModel and VehicleType define
     * equality.
     */
    private fun setData(vehicle: Vehicle) {
        btnSave.text = getString(R.string.lbl_update)
        selectedPlateSourceTitle = vehicle.emirate
        // set plate data
        etPlateCode.textContent = vehicle.plateCode
        etPlateNumber.textContent = vehicle.plateNumber
        // set vehicle data
        val makePos = makesList.indexOf(VehicleMake(vehicle.makeId, vehicle.make))
        val modelPos = modelsList.indexOf(VehicleModel(vehicle.modelId, vehicle.model))
        val typePos = typesList.indexOf(VehicleType(vehicle.typeId, vehicle.type))
        // Selecting the make lets its listener load that make's models; the restored vehicleModel
        // survives that reload only if the list contains it.
        spCarMake.setSelection(makePos)
        spCarModel.setSelection(modelPos)
        spVehicleType.setSelection(typePos)
        // The models of the make are loaded only once the make is selected, and the kind and colour
        // have no selection of their own here: keep the saved values unless the user picks others.
        spVehicle.setSelection(if (vehicle.make.isBlank()) 1 else 0)
        vehicleModel = VehicleModel(vehicle.modelId, vehicle.model)
        // A colour id not found in colorsList leaves vehicleColor at its current value; the grid
        // highlight is not moved here.
        vehicleColor = colorsList.firstOrNull { it.colorId == vehicle.colorsId } ?: vehicleColor
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handle arrow click here
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun setVehicleAddingObserver() {
        // add
        vehicleViewModel.data.observe(this, Observer<Resource<VehicleResponse>> { resource ->
            resource?.let {
                when (resource.status) {
                    Resource.Status.LOADING -> {
                        spinKit.show()
                    }
                    Resource.Status.EMPTY -> {
                        spinKit.gone()
                    }
                    Resource.Status.SUCCESS -> {
                        spinKit.gone()
                        showToast(R.string.msg_car_added_successfully)
                        setResult(RESULT_OK)
                        finish()
                    }
                    Resource.Status.ERROR -> {
                        spinKit.gone()
                        this.showErrorToast(resource)
                    }
                    else -> {
                    }
                }
            }
        })
        //edit
        vehicleViewModel.editData.observe(this, Observer<Resource<Boolean>> { resource ->
            resource?.let {
                when (resource.status) {
                    Resource.Status.LOADING -> {
                        spinKit.show()
                    }
                    Resource.Status.EMPTY -> {
                        spinKit.gone()
                    }
                    Resource.Status.SUCCESS -> {
                        spinKit.gone()
                        showToast(R.string.msg_car_updated_successfully)
                        setResult(RESULT_OK)
                        finish()
                    }
                    Resource.Status.ERROR -> {
                        spinKit.gone()
                        this.showErrorToast(resource)
                    }
                    else -> {
                    }
                }
            }
        })
    }

    fun btnSaveOnClick(view: View) {

        // Both plate fields must pass ValidationUtils before anything else is checked; if either
        // fails, only the general "select all values" toast is shown.
        if (ValidationUtils.isValidInput(etPlateCode, getString(R.string.err_invalid_input))
            && ValidationUtils.isValidInput(
                etPlateNumber,
                getString(R.string.err_invalid_input)
            )
        ) {
            if (!isBike) {
                // Cars need a real make, colour and type; the model is not checked here, so it may
                // be sent blank. Bikes skip this check entirely.
                if (vehicleMake.makeId == "0" || vehicleColor.colorId == "0" || vehicleType.typeId == "0") {
                    showToast(getString(R.string.err_select_all_values))
                    return
                }
            }
            // Guards the list lookups below against a position outside plateSources, such as -1 or
            // any position when the list is empty.
            if (spPlateSource.selectedItemPosition !in plateSources.indices) {
                showToast(getString(R.string.err_select_all_values))
                return
            }
            try {
                // Both emirate and emirateId carry the plate source title. Saving stops above
                // when no plate source is selected, and the catch below only handles
                // JSONException.
                val car: HashMap<String, String> = hashMapOf(
                    "emirate" to plateSources[spPlateSource.selectedItemPosition].title,
                    "emirateId" to plateSources[spPlateSource.selectedItemPosition].title,
                    "plateCode" to etPlateCode.textContent,
                    "plateNumber" to etPlateNumber.textContent,
                    "make" to vehicleMake.makeName,
                    "makeId" to vehicleMake.makeId,
                    "model" to vehicleModel.modelName,
                    "modelId" to vehicleModel.modelId,
                    "colorsId" to vehicleColor.colorId,
                    "colors" to vehicleColor.colorName.en,
                    "type" to vehicleType.typeName,
                    "typeId" to vehicleType.typeId
                )

                // An edit sends the stored _id together with the same map that an add would send.
                if (isEdit)
                    vehicleViewModel.editCar(
                        vehicle._id,
                        userId,
                        car,
                        MovePermitAppController.getInstance().sessionAccessToken
                    )
                else
                    vehicleViewModel.addCar(
                        userId,
                        car,
                        MovePermitAppController.getInstance().sessionAccessToken
                    )
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else
            showToast(getString(R.string.err_select_all_values))

    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
    }
}
