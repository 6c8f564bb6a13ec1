/*
 * Maps the language argument text to an enum constant; nameOf needs an exact, case-sensitive match
 * and returns null otherwise.
 */
package com.miraro.warz.tools.msg;

public enum Language {
    JAVA("java"),
    CPP("c++"),
    LUA("lua");

    public final String name;

    Language(String name) {
        this.name = name;
    }
    public static Language nameOf(String name){
        for (Language i : Language.values()) {
            if(i.name.equals(name)) return i;
        }
        return null;
    }

}
