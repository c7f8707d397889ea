/*
 * Serializable generic holder that pairs a business type string and a success string with a
 * payload of the type parameter; the accessors read and write fields without checks, so each value
 * stays null until set.
 */
package com.lansavex.lefu.mobile.Entity;

import java.io.Serializable;

public class BankInfoEntity<Entity> implements Serializable {
    private  String businessType;
    /**
     * Serializing this object also needs the actual payload object to be serializable, or writing
     * it throws NotSerializableException.
     */
    private Entity busData;
    private String success;

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public Entity getBusData() {
        return busData;
    }

    public void setBusData(Entity busData) {
        this.busData = busData;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }
}
