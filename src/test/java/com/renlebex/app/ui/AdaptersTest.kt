/*
 * Inflates rows of LineAdapter, FaqAdapter, TicketAdapter, VipAdapter and FreeAdapter under
 * Robolectric and checks what their views show. Each test fills an adapter, calls getView for each
 * position with a null convertView so every row is inflated fresh, and reads the row's children by
 * resource id. The ListView and GridView instances serve only as the parent argument and are never
 * given an adapter.
 */
package com.renlebex.app.ui

import android.content.Context
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.renlebex.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val list = ListView(context)

    /**
     * findViewById gives null for an id the row lacks, so a wrong layout fails here with a
     * NullPointerException instead of an assertion message.
     */
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Builds a line row that uses cid also as its region and has an empty child list; the default
     * empty desc is the case in which the test expects line_desc to be hidden.
     */
    private fun line(name: String, desc: String = "", cid: Int = 3) = LineItem().apply {
        this.name = name; enable_desc = desc; cname = "group"; this.cid = cid; region = cid; childs = ArrayList()
    }

    @Test
    fun lineRowsShowGroupNameLineNameAndWhyALineIsBarred() {
        val adapter = LineAdapter(context)
        // The first item has only cname set, and the test expects its title to show that cname,
        // while the two lines show their name.
        adapter.list = arrayListOf(LineItem().apply { cname = "Asia"; childs = ArrayList() }, line("Tokyo"), line("Seoul", "VIP only"))
        val rows = (0 until adapter.count).map { adapter.getView(it, null, list) }
        assertEquals(listOf("Asia", "Tokyo", "Seoul"), rows.map { text(it, R.id.line_title) })
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.line_desc).visibility)
        assertEquals(View.VISIBLE, rows[2].findViewById<View>(R.id.line_desc).visibility)
        assertEquals("VIP only", text(rows[2], R.id.line_desc))
    }

    @Test
    fun faqShowsQuestionsAndTheAnswerInsertedUnderOne() {
        val adapter = FaqAdapter(context)
        // Three questions, then the answer item inserted at index 2, turn Q1, Q2, Q3 into Q1, Q2,
        // A2, Q3; the row at index 2 must show the item's a rather than its q, and delData(2)
        // removes it again.
        adapter.setList(ArrayList((1..3).map { n -> FaqItem().apply { region = 1; q = "Q$n"; a = "A$n" } }))
        adapter.addData(2, FaqItem().apply { q = "Q2"; a = "A2" })
        // Rereads adapter.count on each call, so it reflects both the insert and the delete.
        fun texts() = (0 until adapter.count).map { text(adapter.getView(it, null, list), R.id.faq_text) }
        assertEquals(listOf("Q1", "Q2", "A2", "Q3"), texts())
        adapter.delData(2)
        assertEquals(listOf("Q1", "Q2", "Q3"), texts())
    }

    @Test
    fun ticketRowsShowTheOrderInTheOrderAdded() {
        val adapter = TicketAdapter(context)
        adapter.setList(ArrayList((1..2).map { n -> TicketItem().apply {
            setOrdno("NO$n"); setTime("2024-0$n"); setStatustxt("paid$n"); setRela_money("$n.00"); setDespt("plan$n")
        } }))
        // Position 1 is checked field by field and position 0 only by its order number, which is
        // enough to show that rows follow the list's order.
        val row = adapter.getView(1, null, list)
        assertEquals(listOf("plan2", "2.00", "NO2", "2024-02", "paid2"),
            listOf(R.id.ticket_despt, R.id.ticket_money, R.id.ticket_ordno, R.id.ticket_time, R.id.ticket_status).map { text(row, it) })
        assertEquals("NO1", text(adapter.getView(0, null, list), R.id.ticket_ordno))
    }

    @Test
    fun planRowsShowTheirTextsAndCheckTheDefaultOne() {
        val grid = GridView(context)
        val vip = VipAdapter(context, R.layout.grid_item, arrayListOf(
            VipItem().apply { name = "Month"; mid_desc = "30 days"; right_desc = "9.9" },
            VipItem().apply { name = "Year"; mid_desc = "365 days"; right_desc = "99" }))
        vip.setDefaultIndex(1)
        val free = FreeAdapter(context, R.layout.grid_item, arrayListOf(
            FreeItem().apply { setName("Trial"); setMid_desc("1 day"); setRight_desc("0") },
            FreeItem().apply { setName("Share"); setMid_desc("7 days"); setRight_desc("0") }))
        free.setDefaultIndex(0)
        for ((adapter, names) in listOf(vip to listOf("Month", "Year"), free to listOf("Trial", "Share"))) {
            val rows = (0 until adapter.count).map { adapter.getView(it, null, grid) }
            assertEquals(names, rows.map { text(it, R.id.item_name) })
        }
        val year = vip.getView(1, null, grid)
        assertEquals(listOf("365 days", "99"), listOf(text(year, R.id.item_mid), text(year, R.id.item_right)))
        // The default row's item_check has a drawable, and a row that is not the default has none.
        assertNotNull(year.findViewById<ImageView>(R.id.item_check).drawable)
        assertNull(vip.getView(0, null, grid).findViewById<ImageView>(R.id.item_check).drawable)
        // FreeAdapter rows carry their ViewHolder as the tag, so this cast fails with a
        // ClassCastException if getView sets another tag.
        val holder = free.getView(1, null, grid).tag as FreeAdapter.ViewHolder
        assertNull(holder.mCheckView.drawable)
        assertNotNull((free.getView(0, null, grid).tag as FreeAdapter.ViewHolder).mCheckView.drawable)
    }
}
