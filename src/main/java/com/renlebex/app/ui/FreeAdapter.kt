package com.renlebex.app.ui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.renlebex.app.R

// FreeActivity's plans, one row each from the given layout (the views of grid_item); the default one is shown checked.
class FreeAdapter(context: Context, private val resource: Int, list: ArrayList<FreeItem>) :
    ArrayAdapter<FreeItem>(context, resource, list) {
    private var defaultIndex = 0

    fun setDefaultIndex(index: Int) {
        defaultIndex = index
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView ?: ViewHolder.inflate(context, resource, parent)
        val item = getItem(position)!!
        (row.tag as ViewHolder).bind(item.name, item.mid_desc, item.right_desc, position == defaultIndex)
        return row
    }

    class ViewHolder(row: View) {
        val mBlockView: View = row.findViewById(R.id.item_block)
        val mCheckView: ImageView = row.findViewById(R.id.item_check)
        private val mNameView: TextView = row.findViewById(R.id.item_name)
        private val mMidView: TextView = row.findViewById(R.id.item_mid)
        private val mRightView: TextView = row.findViewById(R.id.item_right)

        fun bind(name: String, mid: String, right: String, checked: Boolean) {
            mNameView.text = name
            mMidView.text = mid
            mRightView.text = right
            mBlockView.setBackgroundColor(if (checked) Color.rgb(232, 245, 233) else Color.WHITE)
            if (checked) mCheckView.setImageResource(R.drawable.right_256) else mCheckView.setImageDrawable(null)
        }

        companion object {
            fun inflate(context: Context, resource: Int, parent: ViewGroup): View {
                val row = LayoutInflater.from(context).inflate(resource, parent, false)
                row.tag = ViewHolder(row)
                return row
            }
        }
    }
}
