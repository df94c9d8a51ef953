/*
 * Creates the shared Common instance, from one empty argument, on run().
 */
package com.obdaria.common;

public class ObdaRia {

    public static Common common;
    public static void run()
    {
        common = new Common(new String[]{""});
    }

}
