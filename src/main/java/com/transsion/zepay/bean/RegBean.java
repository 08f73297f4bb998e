/*
 * Plain holder for a phone code together with its Hint, Reg and Tips strings.
 */
package com.transsion.zepay.bean;

public class RegBean {

    public String phoneCode;
    public String Hint;
    public String Reg;
    public String Tips;
}
