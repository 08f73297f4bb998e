/*
 * Holds a parsed key-list response: a version number and keys, each given in both hex and base64
 * form.
 */
package com.transsion.zepay.bean;

import java.util.List;

public class PWDInfo {

    public DataBean data;

    public static class DataBean {

        public int version;
        public List<KeysBean> keys;

        public static class KeysBean {

           public String hex;
          public   String base64;
        }
    }
}
