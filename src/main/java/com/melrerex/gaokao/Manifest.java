/*
 * Holds the package's custom permission name as a single string constant.
 */
package com.melrerex.gaokao;

public final class Manifest { 
    public static final class permission { 
        public static final String JPUSH_MESSAGE = "com.melrerex.gaokao.permission.JPUSH_MESSAGE";
    } 
}
