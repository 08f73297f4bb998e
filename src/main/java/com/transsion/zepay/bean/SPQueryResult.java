/*
 * Holds a query response with the same status, message and SPResultBean layout.
 */
package com.transsion.zepay.bean;

public class SPQueryResult {

    public int status;
    public String message;
    public SPResultBean data;

}
