package com.renlebex.app.ui;

// A plan of FreeActivity's list, as the plan list answer gives it.
public class FreeItem {
    private int typeindex = 0;
    private int id = 0;
    private String apiurl = "";
    private int enable = 0;
    private String enable_desc = "";
    private int level = 0;
    private String name = "";
    private int isprom = 0;
    private int insale = 0;
    private int insale_left = 0;
    private int sale_time = 0;
    private int sale_price = 0;
    private int old_price = 0;
    private String mid_desc = "";
    private String right_desc = "";

    public void setTypeindex(int typeindex) {
        this.typeindex = typeindex;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getApiurl() {
        return apiurl;
    }

    public void setApiurl(String apiurl) {
        this.apiurl = apiurl;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public String getEnable_desc() {
        return enable_desc;
    }

    public void setEnable_desc(String enable_desc) {
        this.enable_desc = enable_desc;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsprom(int isprom) {
        this.isprom = isprom;
    }

    public int getInsale() {
        return insale;
    }

    public void setInsale(int insale) {
        this.insale = insale;
    }

    public void setInsale_left(int insale_left) {
        this.insale_left = insale_left;
    }

    public void setSale_time(int sale_time) {
        this.sale_time = sale_time;
    }

    public void setSale_price(int sale_price) {
        this.sale_price = sale_price;
    }

    public void setOld_price(int old_price) {
        this.old_price = old_price;
    }

    public String getMid_desc() {
        return mid_desc;
    }

    public void setMid_desc(String mid_desc) {
        this.mid_desc = mid_desc;
    }

    public String getRight_desc() {
        return right_desc;
    }

    public void setRight_desc(String right_desc) {
        this.right_desc = right_desc;
    }
}
