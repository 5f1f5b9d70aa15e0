/*
 * Binds each VipItem's name, mid_desc and right_desc to a row through FreeAdapter.ViewHolder,
 * marking the row whose position equals defaultIndex.
 */
package com.renlebex.app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

// VipActivity's plans, one grid_item row each; the default one is shown checked.
class VipAdapter(context: Context, private val resource: Int, list: ArrayList<VipItem>) :
    ArrayAdapter<VipItem>(context, resource, list) {
    /**
     * Starts at 0, so the first plan is marked until setDefaultIndex is called. An index outside
     * the list marks no row. Setting it does not redraw rows already shown.
     */
    private var defaultIndex = 0

    fun setDefaultIndex(index: Int) {
        defaultIndex = index
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView ?: FreeAdapter.ViewHolder.inflate(context, resource, parent)
        val item = getItem(position)!!
        (row.tag as FreeAdapter.ViewHolder).bind(item.name, item.mid_desc, item.right_desc, position == defaultIndex)
        return row
    }
}
