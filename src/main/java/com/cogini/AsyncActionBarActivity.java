package com.cogini;

/**
 * The AsyncActivity of screens with the app's custom action bar (the login screen).
 */
public abstract class AsyncActionBarActivity extends AsyncActivity {
}
