/*
 * Holds a class key and two relation keys as string constants.
 */
package com.garralin.onecode.api.constants;

public class RelationKeys {

    public static final String CLASS_GTDC = "GUOTUDIAOCHA";

    public static final String RELATION_NDBG = "ndbg";


    public static final String RELATION_RCBG = "rcbg";

}
