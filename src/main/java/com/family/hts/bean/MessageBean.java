/*
 * An immutable message made of a type string and three untyped payloads; PluginsTest receives one
 * from the default EventBus.
 */
package com.family.hts.bean;

public class MessageBean {
    public final String type;
    public final Object data1;
    public final Object data2;
    public final Object data3;

    public MessageBean(String type, Object data1, Object data2, Object data3) {
        this.type = type;
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
    }
}
