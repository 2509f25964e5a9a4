/*
 * Listener that Helper.ShowAlert invokes when OK is tapped.
 */
package com.lorroto.fidyguidev2.helpers;

public interface ICallback {
    public void callback();
}
