/*
 * Feeds ticket_item rows to a list from TicketItem objects that setList swaps in as a whole.
 * getView reuses a recycled row when one is passed and fills its five text views from the item at
 * that position. getItemId is just the position.
 */
package com.renlebex.app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.renlebex.app.R

// TicketActivity's list: one row an order, with its description, amount, number, time and status text.
class TicketAdapter(private val context: Context) : BaseAdapter() {
    private var items: ArrayList<TicketItem> = ArrayList(0)

    /**
     * The list is stored by reference, not copied, and no change notice is sent here, so the
     * caller must call notifyDataSetChanged after swapping lists.
     */
    fun setList(list: ArrayList<TicketItem>) {
        items = list
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row already has the ticket_item layout, so it is only refilled. Every field
        // is set on each call, so a reused row keeps nothing from its earlier order.
        val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.ticket_item, parent, false)
        val item = items[position]
        row.findViewById<TextView>(R.id.ticket_despt).text = item.despt
        row.findViewById<TextView>(R.id.ticket_money).text = item.rela_money
        row.findViewById<TextView>(R.id.ticket_ordno).text = item.ordno
        row.findViewById<TextView>(R.id.ticket_time).text = item.time
        row.findViewById<TextView>(R.id.ticket_status).text = item.statustxt
        return row
    }
}
