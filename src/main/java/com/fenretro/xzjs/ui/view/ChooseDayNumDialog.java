package com.fenretro.xzjs.ui.view;

/**
 * Holds the listener of the pick-a-value dialogs.
 */
public class ChooseDayNumDialog {

    public interface OnBirthListener {
        /**
         * The value picked and confirmed.
         */
        void onClick(String value);
    }
}
