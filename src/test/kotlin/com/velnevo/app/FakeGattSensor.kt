/*
 * Simulates a Bluetooth sensor's GATT side on Robolectric. Once answer() installs a connection
 * interceptor on the shadow device for mac, each connection gets the three prebuilt services as
 * discoverable, notifications allowed on level, and its callback wrapped in ApiLevel33Stack.
 * notifyLevel packs a 10-byte little-endian frame and pushes it through the callback of every
 * BluetoothGatt the shadow device holds. The services list is built once per instance, so the
 * constructor's battery value is fixed for its lifetime. answer() must run before the app
 * connects, and notifyLevel reaches only connections already made.
 */
package com.velnevo.app

import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * The GATT side of the sensor stand-in: answers a connection to [mac] with the level service (one
 * notifying characteristic), the battery level and device information, and sends level notifications.
 */
class FakeGattSensor(val mac: String = "AA:BB:CC:DD:EE:FF", battery: Int = 87) {
    /**
     * A getter, so the application is looked up on each use rather than captured when the object
     * is built.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Also a getter: the device is fetched through the adapter on every use instead of being
     * stored.
     */
    private val device get() = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(mac)
    /**
     * Notify-only characteristic with a descriptor under CCCD; this one object is the one allowed
     * for notification and passed to every onCharacteristicChanged.
     */
    private val level = BluetoothGattCharacteristic(UUID.fromString("00001124-1212-efde-1523-785feabcd123"),
        PROPERTY_NOTIFY, PERMISSION_READ).apply { addDescriptor(BluetoothGattDescriptor(CCCD, PERMISSION_READ)) }
    /**
     * battery.toByte() keeps only the low 8 bits, so 87 stays 87 and 200 becomes the signed byte
     * -56 (0xC8, which is 200 read unsigned).
     */
    private val services = listOf(
        service(LEVEL_SERVICE, level),
        service(SVC_BATTERY, readable(CHR_BATTERY, byteArrayOf(battery.toByte()))),
        service(SVC_DIS, readable(uuid16(0x2A29), "Velne Labs".toByteArray()), readable(uuid16(0x2A24), "LVL-1".toByteArray())),
    )

    /**
     * The stored value is what the API < 33 read callback hands on through c.value in
     * ApiLevel33Stack.
     */
    private fun readable(u: UUID, v: ByteArray) = BluetoothGattCharacteristic(u, PROPERTY_READ, PERMISSION_READ).apply { value = v }
    private fun service(u: UUID, vararg c: BluetoothGattCharacteristic) =
        BluetoothGattService(u, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { c.forEach { addCharacteristic(it) } }

    /** From now on a connection to the sensor succeeds. */
    fun answer() = shadowOf(device).setGattConnectionInterceptor { gatt ->
        val g = shadowOf(gatt)
        // Each service is added to the shadow gatt so the app's service discovery finds it.
        services.forEach(g::addDiscoverableService)
        // Lets the shadow deliver notifications for level on this connection.
        g.allowCharacteristicNotification(level)
        // Swaps the app's callback for the wrapper before connecting, so every callback the shadow
        // fires passes through it.
        g.setGattCallback(ApiLevel33Stack(g.gattCallback))
        // Connecting last means the state change reaches the wrapper with the services already in
        // place.
        gatt.connect()
    }

    /** One level notification `<i distance_mm><h pitch><h roll><h battery_raw>` to every connection. */
    fun notifyLevel(distanceMm: Int, pitch: Int = 2, roll: Int = -1, batteryRaw: Int = 610) {
        // 4 + 2 + 2 + 2 = 10 bytes; e.g. distanceMm 1200 (0x04B0) gives b0 04 00 00, pitch 2 gives
        // 02 00, roll -1 gives ff ff and batteryRaw 610 (0x0262) gives 62 02.
        val v = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putInt(distanceMm)
            .putShort(pitch.toShort()).putShort(roll.toShort()).putShort(batteryRaw.toShort()).array()
        // Every connection the device holds gets the same bytes; with no connection made yet,
        // nothing is delivered.
        shadowOf(device).bluetoothGatts.forEach { shadowOf(it).gattCallback.onCharacteristicChanged(it, level, v) }
    }

    /** Robolectric's shadow answers a read with the callback of API < 33; a phone on 33+ calls this one. */
    private class ApiLevel33Stack(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        /**
         * These four forward to the app's callback with the same arguments.
         */
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        /**
         * Turns the old three-argument read into the four-argument overload, taking the bytes from
         * c.value, which readable filled in.
         */
        @Deprecated("API < 33")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicRead(g, c, c.value, status)
        /**
         * The notification bytes pass through unchanged.
         */
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray) =
            app.onCharacteristicChanged(g, c, v)
    }
}
