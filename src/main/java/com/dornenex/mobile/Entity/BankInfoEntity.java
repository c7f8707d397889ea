/*
 * Holds one server reply: a business type string, a payload of the type parameter in busData, and
 * a success flag kept as a String. It uses plain getters and setters, and the no-argument
 * constructor leaves every field null.
 */
package com.dornenex.mobile.Entity;

import java.io.Serializable;

public class BankInfoEntity<Entity> implements Serializable {
    private String businessType;
    private Entity busData;
    private String success;

    public BankInfoEntity() {
    }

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
