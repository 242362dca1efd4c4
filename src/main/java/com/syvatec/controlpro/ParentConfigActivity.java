package com.syvatec.controlpro;

/**
 * Base of the configuration screens: a ControlProActivity that can also parse a configuration.
 */
public abstract class ParentConfigActivity extends ControlProActivity {

    public abstract void parseConfig();
}
