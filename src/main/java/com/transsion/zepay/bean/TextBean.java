/*
 * Pairs a text with its language; the no-argument constructor leaves both fields null so they can
 * be filled later.
 */
package com.transsion.zepay.bean;

public class TextBean {

    public String text;
    public String language;

    public TextBean() {
    }

    public TextBean(String text, String language) {
        this.text = text;
        this.language = language;
    }
}
