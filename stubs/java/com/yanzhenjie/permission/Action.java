/*
 * Stand-in for yanzhenjie AndPermission's com.yanzhenjie.permission.Action (not served).
 * A stand-in: the callback that BaseActivity.requestPermission calls with the granted permissions.
 */
package com.yanzhenjie.permission;

public interface Action<T> {

    void onAction(T data);
}
