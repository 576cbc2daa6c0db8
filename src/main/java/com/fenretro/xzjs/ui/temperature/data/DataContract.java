/*
 * Defines the view and presenter roles for a screen that charts records in three sections and
 * loads server data by date and related type ids. The presenter also handles month changes, timer
 * removal and refresh by type.
 */
package com.fenretro.xzjs.ui.temperature.data;

import com.fenretro.xzjs.bean.ChartRecord;

import etaxi.com.taxilibrary.BasePresenter;
import etaxi.com.taxilibrary.BaseView;

import java.util.List;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface DataContract {

    interface View extends BaseView<Presenter> {

        /**
         * The view receives three separate record lists, one for each chart section.
         */
        void invalidateChart3Section(List<ChartRecord> chartRecords1,
                                     List<ChartRecord> chartRecords2,
                                     List<ChartRecord> chartRecords3);

        void getServiceDate();
    }

    interface Presenter extends BasePresenter {

        void getServiceData(String date, List<String> RelatedTypeIds);

        void onDateChange(String monthStr);

        void removeTimer();

        void refreshTemp(String type);
    }
}
