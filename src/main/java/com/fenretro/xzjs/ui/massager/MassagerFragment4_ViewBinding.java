/*
 * Binds MassagerFragment4's layout to its one onClick method, which sees which view was tapped.
 * The constructor finds seven views under the root it is given, keeps each one for unbind and sets
 * a debouncing listener on it. unbind takes those listeners off, so the views stop referring to
 * the fragment, and it must be called only once. This layout's disconnect control is
 * tv_disconnect, and the binding order differs from the other massager screen.
 */
package com.fenretro.xzjs.ui.massager;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenretro.xzjs.R;

/**
 * Connects MassagerFragment4's click method to the layout's views, as its @OnClick lists them.
 */
public class MassagerFragment4_ViewBinding implements Unbinder {
    /**
     * Becomes null on unbind; this is what makes a repeated unbind throw.
     */
    private MassagerFragment4 target;

    private View view_iv_sub;
    private View view_iv_plus;
    private View view_tv_disconnect;
    private View view_iv_start_use;
    private View view_iv_title_back;
    private View view_tv_help;
    private View view_ll_start;

    /**
     * Each id must exist under source: findRequiredView throws IllegalStateException, naming the
     * method 'onClick', for one that is missing, so the layout must carry all seven.
     */
    @UiThread
    public MassagerFragment4_ViewBinding(final MassagerFragment4 target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.iv_sub, "method 'onClick'");
        view_iv_sub = view;
        // Clicks go through DebouncingOnClickListener's shared flag. One click blocks clicks on
        // every bound view until a post to the main thread resets the flag.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_plus, "method 'onClick'");
        view_iv_plus = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_disconnect, "method 'onClick'");
        view_tv_disconnect = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_start_use, "method 'onClick'");
        view_iv_start_use = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_title_back, "method 'onClick'");
        view_iv_title_back = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_help, "method 'onClick'");
        view_tv_help = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_start, "method 'onClick'");
        view_ll_start = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // target is cleared before the views, so the check above stops any second call at once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Removing each listener lets the fragment be collected while its views still exist.
        view_iv_sub.setOnClickListener(null);
        view_iv_sub = null;

        view_iv_plus.setOnClickListener(null);
        view_iv_plus = null;

        view_tv_disconnect.setOnClickListener(null);
        view_tv_disconnect = null;

        view_iv_start_use.setOnClickListener(null);
        view_iv_start_use = null;

        view_iv_title_back.setOnClickListener(null);
        view_iv_title_back = null;

        view_tv_help.setOnClickListener(null);
        view_tv_help = null;

        view_ll_start.setOnClickListener(null);
        view_ll_start = null;
    }
}
