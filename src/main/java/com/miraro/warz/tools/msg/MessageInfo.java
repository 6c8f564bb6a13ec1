/*
 * Holds one message's id, proto name, generated outer class name and handling package as a fixed
 * value. The constructor sets all four fields once and the getters only read them back.
 */
package com.miraro.warz.tools.msg;

/**
 * One message with an id, as read from a descriptor set and handed to the templates.
 */
public class MessageInfo {
    private final int id;
    private final String name;
    private final String className;
    private final String packageName;

    /**
     * No argument is checked, so a null name or package is stored as given and reaches whoever
     * reads it.
     */
    public MessageInfo(int id, String name, String className, String packageName) {
        this.id = id;
        this.name = name;
        this.className = className;
        this.packageName = packageName;
    }

    public int getId() {
        return id;
    }

    /** The message's name in its proto. */
    public String getName() {
        return name;
    }

    /** The outer class that protoc writes for the copied proto, e.g. "MsgLogin". */
    public String getClassName() {
        return className;
    }

    /** The package of the module that handles the message. */
    public String getPackageName() {
        return packageName;
    }
}
