/*
 * Holds an order response: a top-level status and message, plus the order id, order status and web
 * URL.
 */
package com.transsion.zepay.bean;

public class ZePayResult {

    public int status;
    public String message;
    public DataBean data;

    public static class DataBean {

        public long orderId;
        public int status;
        public String webUrl;
    }
}
