/*
 * Builds the program list from the shipped JSON each time the screen opens, built-in programs
 * first and DIY ones after. It sends the chosen program's bean on in a sticky event before
 * closing.
 */
package com.fenretro.xzjs.ui.massager.program;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenretro.xzjs.R;
import com.fenretro.xzjs.ui.massager.MassagerActivity;
import com.fenretro.xzjs.ui.massager.model.DIYProgramBean;
import com.fenretro.xzjs.ui.massager.model.ProgramBean;
import com.fenretro.xzjs.util.eventbus.EventBusEvent;
import com.fenretro.xzjs.util.eventbus.EventBusUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the built-in programs, then the DIY ones. Picking one posts it as a sticky event for the
 * massager screen; opened by that screen for a result, it returns there, else it opens the
 * massager screen.
 */
public class ProgramActivity extends AppCompatActivity {

    /**
     * The code of the sticky event. Its data is either a BuweiBean or a DIYProgramBean, so a
     * subscriber must check which one it got.
     */
    public static final int SELECT_PROGRAM = 65557;
    private static final int RESULT_CODE = 0x1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.program_title);
        ProgramBean.DataBean data = ProgramBean.read(this).getData();
        // programs and names are filled in the same order, so a row's position indexes both lists.
        final List<Object> programs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (ProgramBean.DataBean.BuweiBean bean : data.getBuwei()) {
            programs.add(bean);
            names.add(bean.getName());
        }
        for (DIYProgramBean bean : data.getDiy()) {
            programs.add(bean);
            names.add(bean.getName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The event is sticky because the massager screen that takes it may register only
                // after this screen has finished.
                EventBusUtil.sendStickyEvent(new EventBusEvent(SELECT_PROGRAM, programs.get(position)));
                // getCallingActivity is non-null only when this screen was started for a result.
                // In that case the caller gets RESULT_CODE; otherwise a new massager screen is
                // opened.
                if (getCallingActivity() != null) {
                    setResult(RESULT_CODE);
                } else {
                    startActivity(new Intent(ProgramActivity.this, MassagerActivity.class));
                }
                finish();
            }
        });
        setContentView(listView);
    }
}
