/*
 * Lets the user pick one of two device models, type a MAC address and connect to a Bluetooth LE
 * device through a model-specific manager singleton, then shows a connected panel with status and
 * battery. On view creation the last saved device is loaded, and setManagerInstanceOf picks the
 * manager, registers this fragment as its callback target and either connects or pre-fills the
 * address prefix. connect checks location permission, validates the address, starts a scan and
 * arms a timeout warning. Manager callbacks are forwarded to an optional outside listener and
 * switch the views on the UI thread. The address, model, registration flag and registration date
 * share one preferences file.
 */
package com.lorvolia.smart.ble.presentation.fragments

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.base.ui.dialogs.WarningDialogFragment.WarningDialogListener
import com.lorvolia.base.utils.PreferenceUtility
import com.lorvolia.base.utils.extensions.disableWithChildren
import com.lorvolia.base.utils.extensions.enable
import com.lorvolia.base.utils.extensions.enableWithChildren
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.textContent
import com.lorvolia.smart.ble.R
import com.lorvolia.smart.ble.domain.helpers.BLE6Manager
import com.lorvolia.smart.ble.domain.helpers.BLE7Manager
import com.lorvolia.smart.ble.domain.helpers.BLEConnectionCallbacks
import com.lorvolia.smart.ble.domain.helpers.BLEDeviceType
import com.lorvolia.smart.ble.domain.helpers.BLEManager
import com.lorvolia.smart.ble.domain.models.BLEDevice
import com.facebook.react.bridge.UiThreadUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.fragment_ble_connection.*

import java.util.Date
import java.util.concurrent.TimeUnit

class BleConnectionFragment : Fragment(), BLEConnectionCallbacks {

    /**
     * Starts as the base manager only to read the last device; setManagerInstanceOf then replaces
     * it with the singleton for the chosen model, and every later call goes to that one.
     */
    internal lateinit var bleManager: BLEManager
    private var mBleConnectionListener: BLEConnectionCallbacks? = null
    /**
     * Request codes that tie onActivityResult and onRequestPermissionsResult back to the request
     * this fragment made.
     */
    private val REQ_ENABLE_BT = 3
    private val REQ_COARSE_LOCATION = 4
    private val disposable = CompositeDisposable()
    private var lastBLEDevice: BLEDevice? = null
    /**
     * Taken from the saved device when it is not connected yet. While it stays true, every call to
     * setManagerInstanceOf, including a model switch, connects right away.
     */
    private var needAutoConnect = false


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ble_connection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The remote maintenance check comes after this, so in maintenance mode the base manager
        // is kept and no views are wired.
        bleManager = BLEManager.getInstance(requireContext().applicationContext).also {
            lastBLEDevice = it.getLastBLEDevice()
        }

        if(BaseAppController.getRemoteConfig().isBleModuleUnderMaintenance){
            return
        }

        lastBLEDevice?.let {
            // The address is set after setManagerInstanceOf here, because that call, with
            // needAutoConnect still false, writes only the model prefix into the field.
            if (bleManager.isConnectionEstablished) {
                showToast("Connection Established")
                setManagerInstanceOf(it.model)
                etDeviceMacAddress.setText(it.macAddress)
                showConnected()
            } else {
                // Set before setManagerInstanceOf so that the call connects immediately with the
                // address restored on the next line.
                needAutoConnect = it.needAutoConnect
                etDeviceMacAddress.setText(it.macAddress)
                setManagerInstanceOf(it.model)
            }

            // The change listener is attached only below, so restoring the checked button here
            // does not run setManagerInstanceOf a second time.
            if (it.model == BLEDeviceType.B6) {
                groupDeviceTypes.check(R.id.btnDeviceTypeA)
            } else {
                groupDeviceTypes.check(R.id.btnDeviceTypeB)
            }
        } ?:
        run {
            // With no saved device, the first model is the default and the field starts with its
            // prefix.
            setManagerInstanceOf(BLEDeviceType.B6)
        }

        groupDeviceTypes.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.btnDeviceTypeA) {
                setManagerInstanceOf(BLEDeviceType.B6)
            } else if (checkedId == R.id.btnDeviceTypeB) {
                setManagerInstanceOf(BLEDeviceType.B7)
            }

        }

        // Both checks must pass before the form appears. When Bluetooth is off, the system prompt
        // is shown, and a positive answer goes straight to connect in onActivityResult.
        toggleConnectionView.setOnClickListener {
            if (!ensureBleExists()) return@setOnClickListener
            if (!isBLEEnabled) {
                showBLEDialog()
                return@setOnClickListener
            }

            layoutConfigureDevice.show()
        }

        btnConnectBleDevice.setOnClickListener { connect() }
    }

    /**
     * Swapping the manager also moves the callback registration, so connection events come from
     * the newly chosen manager.
     */
    private fun setManagerInstanceOf(type: BLEDeviceType) {
        bleManager = if (type == BLEDeviceType.B6) {
            BLE6Manager.getInstance(requireContext().applicationContext)
        } else {
            BLE7Manager.getInstance(requireContext().applicationContext)
        }

        bleManager.mBleConnectionCallbacks = this
        if(needAutoConnect){
            connect()
        }else {
            setInitialMacAddress(type.macAddressPrefix())
        }
    }

    /**
     * Derived from the manager's class: only BLE6Manager maps to B6, and any other manager,
     * including the base one, yields B7.
     */
    private val selectedType get() = if (bleManager is BLE6Manager) BLEDeviceType.B6 else BLEDeviceType.B7

    /**
     * Puts the cursor after the prefix so the user types the rest of the address.
     */
    private fun setInitialMacAddress(mac: String) {
        etDeviceMacAddress.setText(mac)
        etDeviceMacAddress.setSelection(mac.length)
    }

    /**
     * Returns true only when coarse location is already granted. Otherwise it asks for it and
     * returns false, and connect is retried from onRequestPermissionsResult once the grant
     * arrives.
     */
    private fun checkPermissions(): Boolean {

        val coarseLocPermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        )


        if (coarseLocPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                REQ_COARSE_LOCATION
            )


        } else
            return true

        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array, as from an interrupted request, is ignored, and so is a denial;
        // neither one connects.
        if (requestCode == REQ_COARSE_LOCATION && grantResults.isNotEmpty()) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {


            } else {
                //Permission granted
                connect()
            }
        }
    }

    private fun ensureBleExists(): Boolean {
        if (!requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast("Phone does not support BLE")
            return false
        }
        return true
    }

    /**
     * False when the device has no Bluetooth adapter as well as when the adapter is off.
     */
    private val isBLEEnabled: Boolean
        get() {
            val bluetoothManager =
                requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val mBluetoothAdapter =
                bluetoothManager.adapter
            return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled
        }

    private fun showBLEDialog() {
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // Started from this fragment, so the result arrives here with REQ_ENABLE_BT as its request code.
        startActivityForResult(enableBtIntent, REQ_ENABLE_BT)
    }

    /**
     * Only the Bluetooth enable prompt is handled: acceptance connects at once, refusal shows the
     * rationale text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                connect()
            } else {
                val errorMsg = getString(R.string.permission_rationale_bluetooth)
                showToast(errorMsg)
            }
        }
    }

    /**
     * The permission check comes first, and the manager is initialized before the address is
     * validated, so a rejected address still leaves the manager initialized.
     */
    private fun connect() {

        if (!checkPermissions()) return
        bleManager.initializeManager()

        // Counts the characters of the field text. A bare prefix is rejected, while "AABBCCDDEEFF"
        // (12) or the colon form (17) passes.
        if (etDeviceMacAddress.textContent.length < 12) {
            etDeviceMacAddress.error = getString(R.string.msg_mac_address)
            return
        }

        // The form stays disabled with the spinner showing until showConnected runs or the timeout
        // dialog is acknowledged.
        layoutConfigureDevice.disableWithChildren()
        connectionLoading.visibility = View.VISIBLE
        scheduleConnectionCheck()



        bleManager.apply {
            // The typed address is handed to the manager before scanning so the scan can match
            // against it.
            lastConnectedDeviceMac = etDeviceMacAddress.textContent
            startScan()
        }

    }


    // Shows a warning if no connection was made within the model's maximum delay
    private fun scheduleConnectionCheck() {

        // It uses the delay of the model being connected.
        with(selectedType) {
            // The timer fires once after the selected model's delay, read when it is scheduled,
            // and is delivered on the main thread because it touches views.
            disposable.add(
                Observable.timer(maxConnectionDelay(), TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {

                        // The connection state is read when the timer fires, so a connection made
                        // in time shows no dialog.
                        if (!bleManager.isConnectionEstablished) {
                            val title = getString(R.string.err_ble_not_found)
                            val fragment = WarningDialogFragment.newInstance(
                                null,
                                title,
                                getString(R.string.lbl_ok)
                            )
                            fragment.setListener(object : WarningDialogListener {
                                override fun onDialogPositiveClick(dialog: DialogFragment) {
                                    // Acknowledging the warning undoes connect: it re-enables the
                                    // form, stops the scan and the service, and hides the spinner.
                                    layoutConfigureDevice.enableWithChildren()
                                    bleManager.stopScan()
                                    bleManager.stopService()
                                    connectionLoading.visibility = View.GONE
                                }

                                override fun onDialogNegativeClick(dialog: DialogFragment) {

                                }

                                override fun onDismiss(dialog: DialogFragment) {}
                            })

                            // The dialog cannot be dismissed by back or outside taps, so the
                            // cleanup above always runs through the button.
                            // commitAllowingStateLoss lets it be added even after the state is
                            // saved.
                            fragment.isCancelable = false
                            childFragmentManager.beginTransaction()
                                .add(fragment, "Connectivity")
                                .commitAllowingStateLoss()
                        }
                    })
            )
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This cancels a pending timeout so it cannot touch views after they are destroyed. The
        // composite is only cleared, so it still accepts timers for the next view.
        disposable.clear()
        // The managers outlive this screen: they stop reporting to it.
        listOf(BLE6Manager.getInstance(requireContext().applicationContext), BLE7Manager.getInstance(requireContext().applicationContext))
            .filter { it.mBleConnectionCallbacks === this }.forEach { it.mBleConnectionCallbacks = null }
    }

    override fun onDeviceConnectionFailure(bleDevice: BLEDevice?) {
        mBleConnectionListener?.onDeviceConnectionFailure(bleDevice)

    }

    /**
     * Forwards first, then saves the typed address and model as the last device. View changes are
     * posted to the UI thread, so the callback may arrive on any thread.
     */
    override fun onDeviceConnected(bleDevice: BLEDevice?) {
        mBleConnectionListener?.onDeviceConnected(bleDevice)
        saveLastBLEDevice()
        UiThreadUtil.runOnUiThread { showConnected() }
    }

    /**
     * Hides both the entry form and the toggle, and fills the status panel.
     */
    private fun showConnected() {
        toggleConnectionView.gone()
        layoutConfigureDevice.gone()
        connectionLoading.visibility = View.GONE
        layoutConnected.show()
        populateUI()
    }

    /**
     * Restores the entry form with the toggle enabled, so the user can reconnect. populateUI
     * refreshes the shown status.
     */
    override fun onDeviceDisconnected(bleDevice: BLEDevice?) {
        mBleConnectionListener?.onDeviceDisconnected(bleDevice)
        UiThreadUtil.runOnUiThread {
            toggleConnectionView.show()
            toggleConnectionView.enable()
            connectionLoading.visibility = View.GONE
            layoutConfigureDevice.show()
            layoutConnected.gone()
            populateUI()
        }
    }

    /**
     * Stores the address as typed in the field, not one reported by the device, together with the
     * model of the current manager.
     */
    private fun saveLastBLEDevice() {
        // Both values go to the same preferences file; the model is stored by its enum name, as
        // getLastBLEDevice reads it.
        PreferenceUtility.setPreference(
            requireContext(),
            "covid19_ble.prefs",
            "MacAddress",
            etDeviceMacAddress.textContent
        )
        PreferenceUtility.setPreference(
            requireContext(),
            "covid19_ble.prefs",
            "DeviceModel",
            selectedType.name
        )

    }

    /**
     * The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed. The
     * status text follows isConnectionEstablished rather than whether the emitted device is null.
     */
    private fun populateUI() {

        tvRegistrationDate.text = PreferenceUtility.getPreference(
            requireContext(), "covid19_ble.prefs", "BLEDeviceRegisteredDate"
        )
        bleManager.mConnectedBleDevice.observe(viewLifecycleOwner, Observer { bleDevice ->
            rbConnectionStatus.isChecked = bleManager.isConnectionEstablished
            if (bleManager.isConnectionEstablished) {
                rbConnectionStatus.text = getString(R.string.lbl_connected)
            } else {
                rbConnectionStatus.text = getString(R.string.lbl_disconnected)
            }
            bleDevice?.apply {
                tvMacAddress.text = macAddress
                tvDeviceType.text = this.visibleName
                tvBatteryLevel.text = this.battery.toString() + "%"
                // Battery bands: 0–33 red, 34–75 yellow, above 75 green. A reading of 50 shows
                // "50%" with the yellow icon.
                if (this.battery <= 33) {
                    tvBatteryLevel.setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_battery_red
                        ), null
                    )
                } else if (this.battery <= 75) {
                    tvBatteryLevel.setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_battery_yellow
                        ), null
                    )
                } else {
                    tvBatteryLevel.setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_battery_green
                        ), null
                    )
                }
            }
        })
    }


    /**
     * Only one outside listener is kept; a later call replaces the earlier one.
     */
    fun setBleConnectionListener(mBleConnectionListener: BLEConnectionCallbacks) {
        this.mBleConnectionListener = mBleConnectionListener
    }

    /**
     * Reads false when the flag was never stored.
     */
    fun isDeviceRegisteredOnServer(): Boolean{
        return PreferenceUtility.getBoolPreference(
            requireContext(),
            "covid19_ble.prefs",
            "IsBLEDeviceRegistered",
            false
        )
    }

    /**
     * The date is stored as the text of Date().toString(), which populateUI shows unchanged in
     * tvRegistrationDate.
     */
    fun markAsRegisteredOnServer(){
        PreferenceUtility.setPreference(
            requireContext(),
            "covid19_ble.prefs",
            "IsBLEDeviceRegistered",
            true
        )

        PreferenceUtility.setPreference(
            requireContext(),
            "covid19_ble.prefs",
            "BLEDeviceRegisteredDate",
            Date().toString()
        )


    }
}
