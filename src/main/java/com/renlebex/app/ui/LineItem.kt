package com.renlebex.app.ui

class LineItem {
    lateinit var childs: ArrayList<LineItem>
    var id: Int = 0
    var open: Int = 0
    var state: Int = 0
    var cname: String = ""
    var name: String = ""
    var cid: Int = -1
    var region: Int = -1
    var enable_desc: String = ""

    // The stored value is ignored; every line reports as enabled.
    var enable: Int = 0
        get() = 1
}
