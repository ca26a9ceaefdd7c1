/*
 * Carries one user's stored entries between the configuration store and the login code. loadUser
 * fills it from the user.NAME entries and saveUser writes the same fields back.
 */
package eu.fentenex.configuration.model;

import java.util.Date;

/**
 * A user of the configuration store. The password is the stored digest, never the clear text.
 */
public class EscoUser {

    private String username;

    private String password;

    /**
     * False on a new instance, and loadUser also gives false when the enabled entry is absent.
     */
    private boolean enabled;

    /**
     * Null when the user never expires.
     */
    private Date expireDate;

    /**
     * Zero on a new instance. In the tests, a value of 3 admits the login plus two more calls
     * within a minute.
     */
    private int maxCallsPerMinute;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public int getMaxCallsPerMinute() {
        return maxCallsPerMinute;
    }

    public void setMaxCallsPerMinute(int maxCallsPerMinute) {
        this.maxCallsPerMinute = maxCallsPerMinute;
    }

}
