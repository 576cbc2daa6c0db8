package com.fenretro.xzjs.ui.massager.command;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenretro.xzjs.ui.massager.model.DIYProgramBean;
import com.fenretro.xzjs.ui.massager.model.ProgramBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The massager's protocol, as hex text without spaces. Commands sent start with A5; what the
 * massager tells starts with B5. It echoes each command it takes.
 */
public class Command {

    /** Asks for the battery and the electrodes' state. */
    public static final String CHECK_POWER = "A50100";
    public static final String STOP = "A50200";
    public static final String PAUSE = "A50300";
    public static final String RESUME = "A50400";

    public static final String DROP = "B50100";
    public static final String AFFIX = "B50101";
    /** The battery: this, then the percentage in one byte. */
    public static final String POWER = "B502";
    public static final String LOW_POWER = "B50300";
    /** The program's commands were not taken. */
    public static final String ERROR = "B504EE";
    public static final String SHUTDOWN = "B50500";

    /**
     * The intensity, 0 to 40.
     */
    public static String getWavePowerCommand(int level) {
        return String.format("A505%02X", level);
    }

    /**
     * One command a step: its number, its wave form and its minutes.
     */
    public static List<String> getDiyComm(List<DIYProgramBean.Info> infos) {
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            DIYProgramBean.Info info = infos.get(i);
            commands.add(String.format("A506%02X%02X%02X", i, info.getMode(), info.getMin()));
        }
        return commands;
    }

    public static List<String> getDiyCommByJson(String json) {
        List<DIYProgramBean.Info> infos = new Gson().fromJson(json, new TypeToken<List<DIYProgramBean.Info>>() {
        }.getType());
        return getDiyComm(infos);
    }

    /**
     * The commands of the built-in program id; none for an id not shipped.
     */
    public static List<String> getLocalComm(Context context, int id) {
        for (ProgramBean.DataBean.BuweiBean bean : ProgramBean.read(context).getData().getBuwei()) {
            if (bean.getId() == id) {
                return bean.getComm();
            }
        }
        return new ArrayList<>();
    }
}
