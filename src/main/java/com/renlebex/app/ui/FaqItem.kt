package com.renlebex.app.ui

// A row of FaqActivity's list: region 1 is a question (state 1 while its answer is shown), otherwise the answer row.
class FaqItem {
    var q: String = ""
    var a: String = ""
    var region: Int = 0
    var state: Int = 0
}
