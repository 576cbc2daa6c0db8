package com.fenretro.xzjs.ui.massager.model;

import java.util.List;

/**
 * A program the user put together: steps of a wave form for some minutes, for one body part
 * (buwei, an integer as text).
 */
public class DIYProgramBean {

    private int id;
    private String name;
    private String buwei;
    private List<Info> infos;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBuwei() {
        return buwei;
    }

    public List<Info> getInfos() {
        return infos;
    }

    public static class Info {
        private int mode;
        private int min;

        public int getMode() {
            return mode;
        }

        public int getMin() {
            return min;
        }
    }
}
