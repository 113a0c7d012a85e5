package com.zenrivio.batteryadvisor.activity;

import com.zenrivio.app.BaseActivity;

/**
 * Base of the battery optimizer's own screens.
 */
public class BOBaseActivity extends BaseActivity {
}
