/*
 * Handles a tap in the device list: it selects that device, resets its connect retries and starts
 * a connection, asking first when no binding is stored.
 */
package com.cytaza.tuner

import android.view.View
import android.widget.AdapterView

class DeviceListHandler(private val ctx: MainActivity) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        mk4device = mk4entries.elementAt(position).device
        mk4RetryCount = mk4ConnectRetries
        // An unbound device connects only after Yes; choosing No leaves mk4device set but starts
        // nothing.
        if (getStoredBinding(ctx, mk4device?.address) == null) {
            NotifyDialog().yesNo(
                ctx.supportFragmentManager,
                "New Device",
                "Bind new device?",
                "Yes",
                "No",
                {
                    Status().message(ctx.supportFragmentManager, "Binding")
                    ctx.tryConnectDevice()
                }
            )
        } else {
            Status().message(ctx.supportFragmentManager, "Connecting")
            ctx.tryConnectDevice()
        }
    }
}
