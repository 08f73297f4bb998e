/*
 * Holds one shared logger tagged ZePay, with log headers and borders switched on.
 */
package payconfig;

import com.transsion.core.log.ObjectLogUtils;

public class PayLog {

    public static ObjectLogUtils log = new ObjectLogUtils.Builder()
            .setGlobalTag("ZePay")
            .setLogHeadSwitch(true)
            .setBorderSwitch(true)
            .create();

}
