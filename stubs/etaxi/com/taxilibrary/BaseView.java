package etaxi.com.taxilibrary;

/**
 * Stand-in for the app's base library: a view is handed its presenter.
 */
public interface BaseView<T> {

    void setPresenter(T presenter);
}
