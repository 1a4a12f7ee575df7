package com.cytaza.tuner

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() = controllers.forEach { it.pause().stop().destroy() }

    @Test
    fun startsFromLauncherAndListsTheBoard() {
        bluetoothPhone()
        val board = StandInBoard()
        val main = launch().also { controllers += it }
        board.powerOn()
        idle()
        val list = main.get().deviceList()
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Saber", row.findViewById<TextView>(R.id.tvDevice).text)
        assertEquals("Unknown Device", row.findViewById<TextView>(R.id.tvAddress).text)
    }
}
