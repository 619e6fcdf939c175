/*
 * Holds one bank's id and name; only the id can be read back.
 */
package com.mobile.androidapprecharge;

public class BankItem {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
