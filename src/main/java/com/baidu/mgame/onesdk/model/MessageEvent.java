/*
 * Plain message holder with a type and free text, set through the setters or directly.
 */
package com.baidu.mgame.onesdk.model;

/**
 * EventBus 消息：计时类型或 JS 传来的内容
 */
public class MessageEvent {
    public String type;
    public String customMsg;

    public void setType(String type) {
        this.type = type;
    }

    public void setCustomMsg(String customMsg) {
        this.customMsg = customMsg;
    }
}
