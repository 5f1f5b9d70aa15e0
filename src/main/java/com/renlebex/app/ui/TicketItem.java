/*
 * Holds one order's fields as strings. Each field starts as "", so an unset field reads as an
 * empty string rather than null. TicketAdapter reads ordno, time, statustxt, rela_money and despt
 * through their getters.
 */
package com.renlebex.app.ui;

// An order of TicketActivity's list, as the order list answer gives it.
public class TicketItem {
    /**
     * id and status can be set but have no getter in this class.
     */
    private String id = "";
    private String ordno = "";
    private String time = "";
    private String status = "";
    private String statustxt = "";
    private String rela_money = "";
    private String despt = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getOrdno() {
        return ordno;
    }

    public void setOrdno(String ordno) {
        this.ordno = ordno;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatustxt() {
        return statustxt;
    }

    public void setStatustxt(String statustxt) {
        this.statustxt = statustxt;
    }

    public String getRela_money() {
        return rela_money;
    }

    public void setRela_money(String rela_money) {
        this.rela_money = rela_money;
    }

    public String getDespt() {
        return despt;
    }

    public void setDespt(String despt) {
        this.despt = despt;
    }
}
