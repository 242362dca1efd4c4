package com.syvatec.controlpro;

/**
 * Base of the configuration screens: a ControlProActivity that can also parse a configuration.
 * A screen that has nothing to do for one of these actions leaves it to the empty body here.
 */
public abstract class ParentConfigActivity extends ControlProActivity {

    public void parseConfig() {
    }

    @Override
    public void isCPConnected() {
    }

    @Override
    public void open() {
    }

    @Override
    public void save() {
    }

    @Override
    public void load() {
    }

    @Override
    public void print() {
    }
}
