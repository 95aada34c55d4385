package com.ralbelor.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the plain screens that use the support action bar (the old name of AppCompatActivity).
 */
public class ActionBarActivity extends AppCompatActivity {
}
