/*
 * Plain holder for one payment outcome: amount, currency, result code, both order ids, message and
 * pay time.
 */
package com.transsion.zepay.bean;

public class SPResultBean {
    public double amount;
    public String currency;
    public int paymentResult;
    public String cpOrderId;
    public long orderId;
    public String message;
    public long payTime;
}
