/*
 * Serializable generic response holder with six String fields, among them a result code, a credit
 * qualification status and a success value, plus a payload of the type parameter. Each accessor
 * only reads or writes its field, so unset values stay null and callers must compare strings
 * themselves.
 */
package com.lansavex.lefu.mobile.Entity;

import java.io.Serializable;

public class ReturnEntity<Entity> implements Serializable {
    private String cn;
    private String oc;
    private String ot;
    private String resultCode;
    private String creditQualificationStatus;
    private String success;
    /**
     * Typed by the class parameter, so callers get the payload back without a cast; serialization
     * also requires the payload to be serializable.
     */
    private Entity data;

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

    public String getOt() {
        return ot;
    }

    public void setOt(String ot) {
        this.ot = ot;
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

    /**
     * Stored as text rather than a boolean, so callers compare its string content.
     */
    public void setSuccess(String success) {
        this.success = success;
    }

    public Entity getData() {
        return data;
    }

    public void setData(Entity data) {
        this.data = data;
    }
}
