/*
 * Holds the connection state, stored binding keys and settings table that the app's screens share.
 * The mk4 globals carry the selected device, its GATT connection and characteristics, the init
 * flag, the model and the connect retries; other screens read and reset them. Binding keys are
 * 16-hex-character strings kept per device address in the private "binding" preferences. They are
 * created by generateBindingKey and checked on every read. The settings array lists each tunable
 * value grouped into sections, and the active GATT handler is held only weakly.
 */
package com.cytaza.tuner

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.ParcelUuid
import java.lang.ref.WeakReference
import java.security.SecureRandom

/**
 * Set by DeviceListHandler and cleared in BleListHandler.onDestroy together with mk4gatt.
 */
var mk4device: BluetoothDevice? = null
var mk4gatt: BluetoothGatt? = null
var mk4status: BluetoothGattCharacteristic? = null
var mk4values: BluetoothGattCharacteristic? = null
/**
 * Polled by BleListHandler to close its Starting status once initialisation finishes.
 */
var mk4initted: Boolean = false
var mk4model: Model = Model.Base
/**
 * Starts at the full retry count; DeviceListHandler resets it to mk4ConnectRetries each time a
 * device is picked.
 */
var mk4RetryCount: Int = mk4ConnectRetries

/**
 * Labels are indexed by setting value, so 0 and 1 match the 0 to 1 range of the OLED Rotation and
 * Type entries.
 */
private val kRotationModes = arrayOf("Normal", "Inverted")
private val kEyeBlockedModes = arrayOf("Reflective", "Break Beam")
/**
 * Weak so that this global never keeps a handler alive; once the handler is collected,
 * getActiveGattHandler returns null.
 */
private var activeGattHandlerRef: WeakReference<GattHandler>? = null

val serviceUUID: ParcelUuid = ParcelUuid.fromString("f02c1bff-a587-4ecb-a7ad-6f4eb63e3350")
val charUUID: ParcelUuid = ParcelUuid.fromString("5c7b3946-3044-4de7-ad07-184d8146dcd0")
val statusUUID: ParcelUuid = ParcelUuid.fromString("e49ba2bf-817e-467f-a23c-bc645139e930")
const val mk4ConnectRetries: Int = 5
/**
 * Starting count for each BleEntry.timeout.
 */
const val mk4RemovalTimeout: Int = 3

/**
 * Exactly 16 hex digits in either case, which matches what generateBindingKey produces.
 */
private val kBindingKeyPattern = Regex("^[0-9a-fA-F]{16}$")

/**
 * Returns null for a null or blank address, for no saved key, or for a saved value that is not 16
 * hex digits. Callers such as the device list therefore treat a malformed key as unbound.
 */
fun getStoredBinding(context: Context, deviceAddress: String?): String? {
    if (deviceAddress.isNullOrBlank()) return null
    return context.getSharedPreferences("binding", Context.MODE_PRIVATE)
        .getString(deviceAddress, null)
        ?.takeIf { kBindingKeyPattern.matches(it) }
}

/**
 * Blank addresses are ignored. apply() writes to disk asynchronously, but the removal is visible
 * to later reads at once.
 */
fun clearStoredBinding(context: Context, deviceAddress: String?) {
    if (deviceAddress.isNullOrBlank()) return
    context.getSharedPreferences("binding", Context.MODE_PRIVATE).edit().remove(deviceAddress).apply()
}

/**
 * Passing null clears the reference; otherwise a new WeakReference replaces any earlier handler.
 */
fun setActiveGattHandler(handler: GattHandler?) {
    activeGattHandlerRef = if (handler != null) WeakReference(handler) else null
}

fun getActiveGattHandler(): GattHandler? = activeGattHandlerRef?.get()

/**
 * Each section is a Header row, then its settings, then an ApplySection row; header and apply rows
 * carry Constants.version as their key. buildHeaderLabel matches the header names Eye and System,
 * and isEyeEnabled finds the Enabled row by Constants.eyeEnabled, so renaming or rekeying these
 * rows changes those labels. Dropdown label arrays are indexed by mode value with index 0 blank.
 * Start Mode also has index 7 blank, where Current Mode lists FullAuto.
 */
var settings: Array<SettingEntry> = arrayOf(
    SettingEntry(
        "Timing", Constants.version, DialogType.Header, 0f, 0f, 0f, null, 0f,
        null
    ),
    SettingEntry(
        "Current Mode",
        Constants.currentFireMode,
        DialogType.EnumDropdown,
        1f,
        9f,
        1f,
        arrayOf(
            "",
            FireMode.Semi.toString(),
            FireMode.Autoresponse.toString(),
            FireMode.Doubletap.toString(),
            FireMode.Ramp.toString(),
            FireMode.CTXL.toString(),
            FireMode.NXL.toString(),
            FireMode.FullAuto.toString(),
            FireMode.Cocker.toString(),
            FireMode.Sniper.toString()
        ),
        0f,
        "Mode being used right now. Default: Semi"
    ),
    SettingEntry(
        "Start Mode",
        Constants.startupFireMode,
        DialogType.EnumDropdown,
        1f,
        9f,
        1f,
        arrayOf(
            "",
            FireMode.Semi.toString(),
            FireMode.Autoresponse.toString(),
            FireMode.Doubletap.toString(),
            FireMode.Ramp.toString(),
            FireMode.CTXL.toString(),
            FireMode.NXL.toString(),
            "",
            FireMode.Cocker.toString(),
            FireMode.Sniper.toString(),
        ),
        0f,
        "Mode selected at power-on. Default: Semi"
    ),
    SettingEntry(
        "Remember Last Fire Mode", Constants.rememberLastFireMode, DialogType.Checkbox, 0f, 0f, 0f,
        null, 0f,
        "Remember the last selected fire mode or use Start Mode if not checked. Default: Off"
    ),
    SettingEntry(
        "Balls Per Second", Constants.ballsPerSecond, DialogType.Decimal, 5f, 30f, 0.1f, null, 10f,
        "Rate of fire. Default: 10.5 bps"
    ),
    SettingEntry(
        "Sear Dwell", Constants.dwell1, DialogType.Integer, 1f, 20f, 0f, null, 0f,
        "Milliseconds to energize sear solenoid. Default: 8 ms"
    ),
    SettingEntry(
        "Cocking Holdoff", Constants.dwell2Holdoff, DialogType.Integer, 0f, 20f, 0f, null, 0f,
        "Milliseconds from sear dwell ending to begin re-cock. Default: 2 ms"
    ),
    SettingEntry(
        "Eye Holdoff", Constants.eyeHoldoff, DialogType.Integer, 0f, 20f, 0f, null, 0f,
        "How long to wait to close the bolt after eye detects a ball. Default: 2 ms"
    ),
    SettingEntry(
        "Cocking Dwell", Constants.dwell2, DialogType.Integer, 0f, 200f, 0f, null, 0f,
        "How long to hold bolt open, if eye is enabled it is cut short when a ball is detected. Default: 50 ms"
    ),
    SettingEntry(
        "Short Cycle Prev", Constants.shortCyclePreventionInterval, DialogType.Integer, 1f, 20f, 0f,
        null, 0f,
        "Minimum milliseconds between cycles. Default: 5 ms"
    ),
    SettingEntry(
        "Apply Timing", Constants.version, DialogType.ApplySection, 0f, 0f, 0f, null, 0f, null
    ),
    SettingEntry(
        "Eye", Constants.version, DialogType.Header, 0f, 0f, 0f, null, 0f, null
    ),
    SettingEntry(
        "Enabled", Constants.eyeEnabled, DialogType.Checkbox, 0f, 0f, 0f, null, 0f,
        "State at power-on. Default: On"
    ),
    SettingEntry(
        "Type", Constants.eyeHighBlocked, DialogType.Enum, 0f, 1f, 1f, kEyeBlockedModes, 0f,
        "Select eye Type. Default: Reflective"
    ),
    SettingEntry(
        "Max Eye Wait", Constants.maxDwell2, DialogType.Integer, 100f, 1000f, 0f, null, 0f,
        "Most milliseconds allowed to hold the bolt open. Default: 200 ms"
    ),
    SettingEntry(
        "Detect Level",
        Constants.eyeDetectLevel,
        DialogType.Integer,
        5f,
        95f,
        5f,
        null,
        0f,
        "Percent blocked that defines a ball being detected."
    ),
    SettingEntry(
        "Apply Eye", Constants.version, DialogType.ApplySection, 0f, 0f, 0f, null, 0f, null
    ),
    SettingEntry(
        "Ramping", Constants.version, DialogType.Header, 0f, 0f, 0f, null, 0f, null
    ),
    SettingEntry(
        "Enable Count", Constants.rampEnableCount, DialogType.Integer, 2f, 6f, 0f, null, 0f,
        "Shots needed before ramping starts. Default: 3"
    ),
    SettingEntry(
        "Timeout", Constants.rampTimeout, DialogType.Integer, 100f, 1000f, 25f, null, 0f,
        "Milliseconds ramping stays active after trigger stops. Default: 750 ms"
    ),
    SettingEntry(
        "Apply Ramping", Constants.version, DialogType.ApplySection, 0f, 0f, 0f, null, 0f, null
    ),
    SettingEntry(
        "System", Constants.version, DialogType.Header, 0f, 0f, 0f, null, 0f, null
    ),
    SettingEntry(
        "Brightness", Constants.brightness, DialogType.Integer, 0f, 8f, 0f, null, 0f,
        "0 for off. Default: 4"
    ),
    SettingEntry(
        "Minutes To Power Off", Constants.minutesToSleep, DialogType.Integer, 1f, 60f,
        0f, null, 0f, "How many minutes idle before Saber powers down. Default: 20"
    ),
    SettingEntry(
        "Startup Comm", Constants.startupCommMode, DialogType.Enum, 0f, 2f, 1f,
        arrayOf("None", "WiFi", "Bluetooth"), 0f,
        "Which service should start at power-on. Default: Bluetooth"
    ),
    SettingEntry(
        "OLED Rotation", Constants.OLEDRotation, DialogType.Enum, 0f, 1f, 1f,
        kRotationModes, 0f, "Display orientation. Default: Normal"
    ),
    SettingEntry(
        "Apply System", Constants.version, DialogType.ApplySection, 0f, 0f, 0f, null, 0f,
        null
    ),
    SettingEntry(
        "Match", Constants.version, DialogType.Header, 0f, 0f, 0f, null, 0f, null
    ),
    SettingEntry(
        "Timer", Constants.matchTimer, DialogType.Integer, 1f, 120f, 0f, null, 60f,
        "Match timer duration in minutes. Default: 5 minutes"
    ),
    SettingEntry(
        "Apply Match", Constants.version, DialogType.ApplySection, 0f, 0f, 0f, null, 0f, null
    )
)

/**
 * Draws 8 random bytes from SecureRandom and writes each as two lowercase hex digits, padding
 * small values, so 10 becomes "0a". The result is always 16 characters and matches
 * kBindingKeyPattern.
 */
fun generateBindingKey(): String {
    val random = SecureRandom()
    return buildString(16) {
        repeat(8) {
            append(random.nextInt(256).toString(16).padStart(2, '0'))
        }
    }
}
