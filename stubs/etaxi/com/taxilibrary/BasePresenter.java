package etaxi.com.taxilibrary;

/**
 * Stand-in for the app's base library: the root of every presenter.
 */
public interface BasePresenter {
}
