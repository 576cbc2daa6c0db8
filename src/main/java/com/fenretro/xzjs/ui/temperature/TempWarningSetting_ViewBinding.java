/*
 * Connects TempWarningSetting's annotated fields and its onViewClicked handler to views found in a
 * given view tree, and undoes that in unbind. The one-argument constructor uses the activity
 * window's decor view as the tree. Each lookup is required, so a missing or wrongly typed view
 * fails with an exception naming the field. Only the back icon and the threshold row get click
 * listeners, and both views are kept so unbind can detach them.
 */
package com.fenretro.xzjs.ui.temperature;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenretro.xzjs.R;

public class TempWarningSetting_ViewBinding implements Unbinder {
    private TempWarningSetting target;

    private View view2131755301;
    private View view2131755290;

    @UiThread
    public TempWarningSetting_ViewBinding(TempWarningSetting target) {
        // getWindow requires a created window, so this runs after the activity's content view is
        // set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public TempWarningSetting_ViewBinding(final TempWarningSetting target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivTitleBack' and method 'onViewClicked'");
        target.ivTitleBack = Utils.castView(view, R.id.iv_back, "field 'ivTitleBack'", ImageView.class);
        view2131755301 = view;
        // DebouncingOnClickListener passes the click to onViewClicked, which picks the action from
        // the clicked view's id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.ivMenu = Utils.findRequiredViewAsType(source, R.id.iv_menu, "field 'ivMenu'", ImageView.class);
        target.ivTitleShare = Utils.findRequiredViewAsType(source, R.id.iv_title_share, "field 'ivTitleShare'", ImageView.class);
        target.tvWarningValue = Utils.findRequiredViewAsType(source, R.id.tv_warning_value, "field 'tvWarningValue'", TextView.class);
        view = Utils.findRequiredView(source, R.id.ll_jq_days, "field 'llJqDays' and method 'onViewClicked'");
        target.llJqDays = Utils.castView(view, R.id.ll_jq_days, "field 'llJqDays'", LinearLayout.class);
        view2131755290 = view;
        // This listener shares the handler with the back icon; the dialog branch runs because this
        // view carries the ll_jq_days id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.cbZdWaring = Utils.findRequiredViewAsType(source, R.id.cb_zd_waring, "field 'cbZdWaring'", CheckBox.class);
        target.cbMusicWaring = Utils.findRequiredViewAsType(source, R.id.cb_music_waring, "field 'cbMusicWaring'", CheckBox.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TempWarningSetting target = this.target;
        // A second unbind call throws here, because the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields are nulled, so any later call stops at the check
        // above.
        this.target = null;

        target.ivTitleBack = null;
        target.tvTitle = null;
        target.ivMenu = null;
        target.ivTitleShare = null;
        target.tvWarningValue = null;
        target.llJqDays = null;
        target.cbZdWaring = null;
        target.cbMusicWaring = null;

        // The listener is removed because the view can outlive the binding, and the listener holds
        // a reference to the activity.
        view2131755301.setOnClickListener(null);
        view2131755301 = null;

        view2131755290.setOnClickListener(null);
        view2131755290 = null;
    }
}
