package com.renlebex.app.ui

import android.view.View
import android.widget.AdapterView

// LineActivity's list clicks: a group row opens or closes its lines; a usable line is chosen and switched to;
// a line the account may not use shows its enable_desc and is not chosen.
class ListItemClickListener(private val lineActivity: LineActivity) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val adapter = lineActivity.lineAdapter
        val item = adapter.getItem(position) as LineItem
        if (LineAdapter.isGroup(item)) {
            if (item.state == 1) {
                item.state = 0
                adapter.list.subList(position + 1, minOf(position + 1 + item.childs.size, adapter.count)).clear()
            } else {
                item.state = 1
                adapter.list.addAll(position + 1, item.childs)
            }
            adapter.notifyDataSetChanged()
        } else if (item.enable == 1) {
            CommUrlApi.setLocalKV(lineActivity, CommUrlApi.LINE_KEY, item.id.toString())
            lineActivity.showLoading()
            LineActivity.SwitchNodeTask().execute(lineActivity)
        } else {
            CommUrlApi.build_alert(lineActivity, item.name, item.enable_desc, lineActivity.getString(android.R.string.ok), {})
        }
    }
}
