package com.zenrivio.app;

import android.app.Service;

/**
 * The base of the app's services (the notification helper, the command services), as BaseActivity
 * is of its screens.
 */
public abstract class BaseService extends Service {
}
