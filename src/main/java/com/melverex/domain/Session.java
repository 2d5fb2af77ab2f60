/*
 * Holds a server session record. device is typed as Product, _id and sessionId are separate
 * fields, and getId returns _id.
 */
package com.melverex.domain;

/**
 * Class that includes session ID
 */
public class Session {

    public com.melverex.domain.Product device;
    public String _id, sessionId;
    public Boolean expired;
    public Long created, updated, lastUpdate;

    public String getId() {
        return _id;
    }


    public Product getDevice() {
        return device;
    }

}
