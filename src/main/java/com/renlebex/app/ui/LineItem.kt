/*
 * Holds one node of a tree: scalar fields plus child nodes in childs.
 */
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
    var enable: Int = 0
}
