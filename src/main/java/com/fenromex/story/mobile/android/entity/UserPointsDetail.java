/*
 * Holds one line of a points history. Every field is a String, including the time stamp, the
 * points amount and both expiry values.
 */
package com.fenromex.story.mobile.android.entity;

/**
 * 积分明细
 */
public class UserPointsDetail {
    private String tid;
    private String timeStamp;
    /**
     * points is a String, so totals need parsing first, and a non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    private String points;
    private String operation;
    private String description;
    private String status;
    /**
     * expirydate and expired are separate strings. Nothing here derives one from the other, so
     * both stay exactly as the caller set them.
     */
    private String expirydate;
    private String expired;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpirydate() {
        return expirydate;
    }

    public void setExpirydate(String expirydate) {
        this.expirydate = expirydate;
    }

    public String getExpired() {
        return expired;
    }

    public void setExpired(String expired) {
        this.expired = expired;
    }

}
