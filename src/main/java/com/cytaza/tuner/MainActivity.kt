/*
 * Shows nearby Bluetooth LE devices in a list and starts a connection to the chosen one. The
 * activity asks for the needed runtime permissions one at a time, looks for an adapter, then scans
 * with a service UUID filter and fills the shared mk4entries list that the list view's adapter
 * shows. Each scan starts in low-latency mode, and a delayed runnable on the main looper switches
 * it to balanced mode after five seconds. A once-a-second timer counts down each entry's timeout
 * and drops entries that are no longer seen, while new results reset it.
 */
package com.cytaza.tuner

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ListView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Timer
import java.util.TimerTask

const val Tuner = "Tuner"
/**
 * Set by checkBluetooth; scan() returns at once while this is still null.
 */
internal var bta: BluetoothAdapter? = null
/**
 * Scan results with a stored binding are inserted at index 0 and others are appended; each entry's
 * timeout is reset by fresh results and decremented by checkScanResults.
 */
var mk4entries = ArrayList<BleEntry>()

class MainActivity : AppCompatActivity() {

    private lateinit var bleList: ListView
    private var bleListAdapter: CustomListAdapter = CustomListAdapter(this)
    public val gattHandler = GattHandler ( this )
    // Index into permissions of the next one to check; nextPermission moves it past each granted
    // one and hands off to checkBluetooth once it reaches permissions.size.
    private var permissionIndex = 0
    private val scanHandler = Handler(Looper.getMainLooper())
    private val scanResultTimer = Timer()
    private var switchToBalancedRunnable: Runnable? = null

    // From API 31 the scan and connect permissions are requested instead of location.
    private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        arrayOf(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
    else
        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION) // needed to scan

    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // The index is advanced before nextPermission runs, which checks the following
            // permission and skips it without a prompt if it is already granted.
            permissionIndex++
            runOnUiThread { nextPermission() }
        } else {
            NotifyDialog().notify(this.supportFragmentManager, "Cannot run without permissions")
            // permissionIndex still points at the permission that was refused.
            Log.e(Tuner, "${permissions[permissionIndex]} not granted")
            this.finish() // bluetooth cannot be used properly
        }
    }

    // Registered up front: registering after the activity has started is not allowed
    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result?.resultCode != Activity.RESULT_OK) {
            NotifyDialog().notify(this.supportFragmentManager, "Bluetooth adapter error")
        }
    }

    val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            runOnUiThread {
                var found = false
                for (e in mk4entries) {
                    // Devices are matched by address; a repeat result only refreshes the timeout,
                    // so the adapter is not notified.
                    if (e.device.address == result.device?.address.toString()) {
                        e.timeout = mk4RemovalTimeout
                        found = true
                        break
                    }
                }
                if (!found) {
                    val bound = getStoredBinding(this@MainActivity,result.device.address)!=null
                    // Example: with three entries listed, a bound device goes to index 0 and
                    // shifts the others down, while an unbound one goes to index 3, the end.
                    mk4entries.add(if (bound) 0 else mk4entries.size, BleEntry(result.device))
                    bleListAdapter.notifyDataSetChanged()
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActiveGattHandler(gattHandler)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // TimerTask runs on the timer's own thread, so checkScanResults posts its work to the UI
        // thread; the 1000 ms period makes each timeout unit one second.
        scanResultTimer.schedule(object : TimerTask() {
            override fun run() {
                checkScanResults()
            }
        }, 0, 1000)
        bleList = findViewById(R.id.bleList)
        bleList.clearChoices()
        bleList.onItemClickListener = DeviceListHandler(this)
        bleList.adapter = bleListAdapter
        // Starts the permission chain; scanning begins only once checkBluetooth finds an adapter.
        nextPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        scanResultTimer.cancel()
        // Stops the scan and its pending switch to balanced, so neither outlives the activity.
        switchToBalancedRunnable?.let { scanHandler.removeCallbacks(it) }
        bta?.bluetoothLeScanner?.stopScan(scanCallback)
        // The active handler is cleared only if it is still this activity's, so one registered by
        // a newer instance stays in place.
        if (getActiveGattHandler() == gattHandler) setActiveGattHandler(null)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Each regain of focus restarts the scan, which clears the list.
        if (hasFocus) scan()
   }

    private fun nextPermission() {
        // The recursion ends either at checkBluetooth or at a launcher request, whose callback
        // calls back into this method.
        if (permissionIndex >= permissions.size) checkBluetooth()
        else if (ActivityCompat.checkSelfPermission(this, permissions[permissionIndex]) == PackageManager.PERMISSION_GRANTED) {
            permissionIndex++
            nextPermission()
        } else requestPermissionLauncher.launch(permissions[permissionIndex])
    }

    private fun checkBluetooth() {
        if (!this.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            NotifyDialog().notify(this.supportFragmentManager, "Bluetooth not available on this device")
        bta = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (bta == null)
            NotifyDialog().notify(this.supportFragmentManager, "Bluetooth adapter not available on this device")
        else {
            if (!bta!!.isEnabled) {
                enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            }
            scan()
        }
    }

    fun scan() {
        if (bta == null) return
        if (bta?.bluetoothLeScanner == null) {
            NotifyDialog().notify(this.supportFragmentManager, "Bluetooth adapter cannot scan")
            return
        }

        // Cancel any pending transition to balanced (in case of rapid re-scans)
        switchToBalancedRunnable?.let { scanHandler.removeCallbacks(it) }

        // Clearing the list means every device has to be found again by the new scan.
        mk4entries.clear()
        bleListAdapter.notifyDataSetChanged()

        // Start low‑latency scanning immediately
        startScan(ScanSettings.SCAN_MODE_LOW_LATENCY)

        // After 5 seconds, switch to a more power‑efficient mode
        switchToBalancedRunnable = Runnable {
            // The running scan is stopped before the same callback is started again in balanced
            // mode; setting the field to null afterwards shows that no switch is pending.
            bta?.bluetoothLeScanner?.stopScan(scanCallback)
            startScan(ScanSettings.SCAN_MODE_BALANCED)
            switchToBalancedRunnable = null
        }
        // Posted on the main looper, so the switch runs on the UI thread 5000 ms later.
        scanHandler.postDelayed(switchToBalancedRunnable!!, 5000)
    }

    private fun startScan(mode: Int) {
        val scanSettings = ScanSettings.Builder()
            .setScanMode(mode)
            .build()
        // Only advertisements carrying serviceUUID reach scanCallback.
        val filter = ScanFilter.Builder()
            .setServiceUuid(serviceUUID)
            .build()
        bta?.bluetoothLeScanner?.startScan(listOf(filter), scanSettings, scanCallback)
    }

    private fun checkScanResults() {
        this@MainActivity.runOnUiThread {
            // The predicate decrements every entry's timeout as removeAll visits it and removes
            // those at zero or below; an entry at 2 drops to 1 on one tick and is removed on the
            // next unless a new scan result resets it.
            if (mk4entries.removeAll { e -> e.timeout--; e.timeout<=0 })
                bleListAdapter.notifyDataSetChanged()
        }
    }

    fun tryConnectDevice( ) {
        // Cancel the pending switch to balanced scan
        switchToBalancedRunnable?.let { scanHandler.removeCallbacks(it) }
        switchToBalancedRunnable = null
        // The scan is stopped before connecting; with Bluetooth off there is no scanner to stop.
        bta?.bluetoothLeScanner?.stopScan(scanCallback)
        // The retry count is decremented before the test, even when mk4device is null, so a count
        // of 3 allows two connection attempts from here and the third call reports failure.
        if (--mk4RetryCount<=0 || mk4device==null)
            NotifyDialog().notify(this.supportFragmentManager, "Connection Failed")
        else {
            // gattHandler.reset() runs before each connectGatt, which is passed autoConnect false.
            gattHandler.reset()
            mk4device?.connectGatt(this, false, gattHandler)
        }
    }
}
