package com.renlebex.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.renlebex.app.R

// FaqActivity's list: a question row shows q, the answer row inserted under it shows a.
class FaqAdapter(private val context: Context) : BaseAdapter() {
    private var items: ArrayList<FaqItem> = ArrayList(0)

    fun setList(list: ArrayList<FaqItem>) {
        items = list
    }

    fun addData(index: Int, item: FaqItem) {
        items.add(index, item)
    }

    fun delData(index: Int) {
        items.removeAt(index)
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.faq_item, parent, false)
        val text = row.findViewById<TextView>(R.id.faq_text)
        val item = items[position]
        val question = item.region == 1
        text.text = if (question) item.q else item.a
        text.setTypeface(null, if (question) Typeface.BOLD else Typeface.NORMAL)
        row.setBackgroundColor(if (question) Color.WHITE else Color.rgb(238, 238, 238))
        return row
    }
}
