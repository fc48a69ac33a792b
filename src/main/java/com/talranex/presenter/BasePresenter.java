package com.talranex.presenter;

/**
 * Base of the screens' presenters (MVP); V is the view contract the presenter drives. Each
 * presenter keeps its own reference to its view.
 */
public abstract class BasePresenter<V> {
}
