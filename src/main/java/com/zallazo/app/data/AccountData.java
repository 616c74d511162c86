package com.zallazo.app.data;

/**
 * One row of the account list: its icon, name and description. The logout row has no description.
 */
public class AccountData {

    private int imageId;
    private String name;
    private String desc;

    public AccountData(int imageId, String name, String desc) {
        this.imageId = imageId;
        this.name = name;
        this.desc = desc;
    }

    public AccountData(int imageId, String name) {
        this(imageId, name, null);
    }

    public int getImageId() {
        return imageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
