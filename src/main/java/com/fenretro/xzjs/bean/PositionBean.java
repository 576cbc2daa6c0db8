package com.fenretro.xzjs.bean;

/**
 * A built-in massage program: the body part it is for (id), its id at the backend (refId) and its
 * name.
 */
public class PositionBean {

    private int id;
    private int refId;
    private String name;

    public int getId() {
        return id;
    }

    public int getRefId() {
        return refId;
    }

    public String getName() {
        return name;
    }
}
