/*
 * Single-method callback that lets a caller ask an implementer to refresh.
 */
package com.welrirel.smartcontrol;

public interface Refreshable {
    void onRefresh();
}
