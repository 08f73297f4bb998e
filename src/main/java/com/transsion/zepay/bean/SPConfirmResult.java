/*
 * Holds a confirm response: status code, message and an SPResultBean payload.
 */
package com.transsion.zepay.bean;

public class SPConfirmResult {

    public int status;
    public String message;
    public SPResultBean data;

}
