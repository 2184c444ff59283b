/*
 * Names the two connection modes the client recognises, each pairing a configuration code with a
 * description; the static checks compare a string against a code, so null or an unknown string
 * matches neither mode.
 */
package com.almeza.rpc.client.enums;

import java.util.Objects;

/**
 * 〈连接类型〉
 *
 */
public enum ConnectionEnum {
    SINGLE_LONG_CONNECTION("single-long", "单一长连接"),
    SHORT_CONNECTION("short", "短连接");

    public static boolean isSingleLong(String code) {
        return Objects.equals(SINGLE_LONG_CONNECTION.code, code);
    }

    public static boolean isShort(String code) {
        return Objects.equals(SHORT_CONNECTION.code, code);
    }

    private final String code;
    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    ConnectionEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
