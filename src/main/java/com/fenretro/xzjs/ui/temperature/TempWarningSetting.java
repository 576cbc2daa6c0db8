/*
 * Lets the user set a high-temperature warning threshold and two on/off warning switches. onCreate
 * binds the views, loads each switch from preferences (defaults: true for "warn_music", false for
 * "warn_shoke") and the threshold from the TempModel singleton, then attaches listeners that write
 * every toggle straight back. Tapping the threshold row opens a single reused TempWarnDialog whose
 * callback updates the label and saves the new value through setHighWarnValue. The back icon
 * closes the activity.
 */
package com.fenretro.xzjs.ui.temperature;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fenretro.statusbarutil.StatusBarUtil;
import com.fenretro.xzjs.R;
import com.fenretro.xzjs.model.TempModel;
import com.fenretro.xzjs.ui.view.ChooseDayNumDialog;
import com.fenretro.xzjs.ui.view.TempWarnDialog;
import com.fenretro.xzjs.util.BaseWdtActivity;

import etaxi.com.taxilibrary.utils.basic.PreferencesUtils;

public class TempWarningSetting extends BaseWdtActivity {

    @BindView(R.id.iv_back)
    ImageView ivTitleBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_menu)
    ImageView ivMenu;
    @BindView(R.id.iv_title_share)
    ImageView ivTitleShare;
    @BindView(R.id.tv_warning_value)
    TextView tvWarningValue;
    @BindView(R.id.ll_jq_days)
    LinearLayout llJqDays;
    @BindView(R.id.cb_zd_waring)
    CheckBox cbZdWaring;
    @BindView(R.id.cb_music_waring)
    CheckBox cbMusicWaring;

    TempWarnDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_warning_setting);
        // Binding has to come after setContentView, because it looks the fields up in the inflated
        // layout; before it, every bound field is null.
        ButterKnife.bind(this);

        tvTitle.setText(getString(R.string.warning));
        ivTitleShare.setVisibility(View.GONE);
        ivTitleBack.setBackground(getResources().getDrawable(R.drawable.select_ico_back));

        // The saved states are applied before the listeners below are attached, so this initial
        // load does not trigger a write back to preferences.
        cbMusicWaring.setChecked(PreferencesUtils.getBoolean("warn_music", true));
        cbZdWaring.setChecked(PreferencesUtils.getBoolean("warn_shoke", false));
        // Float.toString keeps a decimal part, so a stored 38f shows as "38.0°" and 37.5f as
        // "37.5°".
        tvWarningValue.setText(Float.toString(TempModel.getInstance().getHighWarn()) + "°");

        cbMusicWaring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                PreferencesUtils.putBoolean("warn_music", status);
            }
        });

        cbZdWaring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                PreferencesUtils.putBoolean("warn_shoke", status);
            }
        });
    }

    @Override
    protected void setStatusBar() {
        super.setStatusBar();
        // Runs after the base setup so this gray colour replaces whatever status bar colour the
        // base class applied.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.gray), 0);
    }

    @OnClick({R.id.iv_back, R.id.ll_jq_days})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_jq_days:
                // The dialog and its listener are created on the first tap only and kept in the
                // field; later taps reopen the same instance.
                if (dialog == null) {
                    dialog = new TempWarnDialog(this, getResources().getString(R.string.warning));
                    dialog.setBirthdayListener(new ChooseDayNumDialog.OnBirthListener() {
                        @Override
                        public void onClick(String value) {
                            // The label is updated before saving; a value such as "37.5" shows as
                            // "37.5°" and is stored as 37.5f, while a non-numeric value makes
                            // parseFloat throw after the label has changed.
                            tvWarningValue.setText(value + "°");
                            setHighWarnValue(Float.parseFloat(value));
                        }
                    });
                }
                dialog.show();
                break;
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The saved value is what TempModel.getHighWarn returns the next time this screen is created.
     */
    public void setHighWarnValue(float highwarn) {
        TempModel.getInstance().saveHighWarn(highwarn);
    }
}
