package com.fenretro.xzjs.ui.massager.model;

import android.content.Context;

import com.google.gson.Gson;
import com.fenretro.xzjs.bean.PositionBean;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * The massage programs shipped with the app, in assets/massager_programs.json: the built-in ones
 * (buwei), each with the commands that set the massager up, and the DIY ones.
 */
public class ProgramBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static ProgramBean read(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("massager_programs.json"), "UTF-8")) {
            return new Gson().fromJson(reader, ProgramBean.class);
        } catch (IOException e) {
            throw new IllegalStateException("massager_programs.json is not readable", e);
        }
    }

    public static class DataBean {
        private List<BuweiBean> buwei;
        private List<DIYProgramBean> diy;

        public List<BuweiBean> getBuwei() {
            return buwei;
        }

        public List<DIYProgramBean> getDiy() {
            return diy;
        }

        public static class BuweiBean extends PositionBean {
            private List<String> comm;

            public List<String> getComm() {
                return comm;
            }
        }
    }
}
