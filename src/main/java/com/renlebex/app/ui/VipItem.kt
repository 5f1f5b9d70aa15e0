package com.renlebex.app.ui

// A plan of VipActivity's list, as the plan list answer gives it.
class VipItem {
    var typeindex: Int = 0
    var id: Int = 0
    var apiurl: String = ""
    var enable: Int = 0
    var enable_desc: String = ""
    var level: Int = 0
    var name: String = ""
    var isprom: Int = 0
    var insale: Int = 0
    var insale_left: Int = 0
    var sale_time: Int = 0
    var sale_price: Int = 0
    var old_price: Int = 0
    var mid_desc: String = ""
    var right_desc: String = ""
}
