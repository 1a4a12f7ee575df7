/*
 * Shows each entry of mk4entries as a list row with the device name and whether a valid binding
 * key is stored for its address. Rows are recycled through convertView, and the position doubles
 * as the item id.
 */
package com.cytaza.tuner

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.app.ActivityCompat

class CustomListAdapter(val ctx: Context) : BaseAdapter() {
    override fun getCount(): Int {
        return mk4entries.count()
    }

    override fun getItem(position: Int): Any {
        return mk4entries.elementAt(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val cv = convertView ?: LayoutInflater.from(ctx)
            .inflate(R.layout.ble_item, parent, false)
        val item = getItem(position) as BleEntry
        val address = cv.findViewById<TextView>(R.id.tvAddress)
        val name = cv.findViewById<TextView>(R.id.tvDevice)
        // Without BLUETOOTH_CONNECT the texts are left untouched, because reading device.name
        // needs that permission on recent Android versions; a recycled row then keeps its previous
        // text.
        if (ActivityCompat.checkSelfPermission(
                ctx,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            name.text = item.device.name
            // A missing stored key and a malformed one both show as Unknown Device.
            if (getStoredBinding(ctx, item.device.address) == null) {
                address.text = "Unknown Device"
            } else {
                address.text = "Bound"
            }
        }
        return cv
    }
}
