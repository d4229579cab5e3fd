/*
 * Holds one enabled flag, which is false until it is set.
 */
package com.dalrotra.likemeter.fb.database.model;

public class State {
    public boolean enabled;
}
