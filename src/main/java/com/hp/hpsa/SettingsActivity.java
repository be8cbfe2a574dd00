package com.hp.hpsa;

/**
 * Settings screen. (Bare until the settings issue gives it its preferences.)
 */
public class SettingsActivity extends BaseActivity {
}
