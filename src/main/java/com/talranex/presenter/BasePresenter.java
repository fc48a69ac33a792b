package com.talranex.presenter;

/**
 * Base of the screens' presenters (MVP); V is the view contract the presenter drives. Each
 * presenter keeps its own reference to its view.
 */
public abstract class BasePresenter<V> {

    /**
     * Brings the view up to date with the presenter's state.
     */
    public abstract void update();
}
