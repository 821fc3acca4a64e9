/*
 * Holds one account as it is read from or written to the accounts table: the number, password,
 * display name and stored services text. Only updatedAt can change after construction, and it
 * stays null until it is set.
 */
package com.jl.android.mybolt.model;

public class Bolt {

    private long id;
    private String msisdn;
    private String password;
    private String name;
    private String value;
    private String updatedAt;

    public Bolt(String msisdn, String password, String name, String value) {
        this.msisdn = msisdn;
        this.password = password;
        this.name = name;
        this.value = value;
    }

    /**
     * Used when reading rows; the shorter constructor leaves id at 0, which SQLite never assigns
     * to an AUTOINCREMENT row.
     */
    public Bolt(long id, String msisdn, String password, String name, String value) {
        this(msisdn, password, name, value);
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
