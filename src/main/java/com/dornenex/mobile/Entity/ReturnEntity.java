/*
 * Carries a result envelope through plain getters and setters: resultCode,
 * creditQualificationStatus and success as Strings, the cn, oc and ot strings, and a payload of
 * the type parameter in data. Nothing is checked or converted, and the constructor leaves every
 * field null. The class is Serializable, but Java serialization of the whole object succeeds only
 * if the object in data is itself serializable.
 */
package com.dornenex.mobile.Entity;

import java.io.Serializable;

public class ReturnEntity<Entity> implements Serializable {

    private String cn;
    private String resultCode;
    private String creditQualificationStatus;
    private String success;

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getOc() {
        return oc;
    }

    public void setOc(String oc) {
        this.oc = oc;
    }

    private String oc;

    private String ot;

    public String getOt() {
        return ot;
    }

    public void setOt(String ot) {
        this.ot = ot;
    }

    public ReturnEntity() {
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getCreditQualificationStatus() {
        return creditQualificationStatus;
    }

    public void setCreditQualificationStatus(String creditQualificationStatus) {
        this.creditQualificationStatus = creditQualificationStatus;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public Entity getData() {
        return data;
    }

    public void setData(Entity data) {
        this.data = data;
    }

    private Entity data;
}
