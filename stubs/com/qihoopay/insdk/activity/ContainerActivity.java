package com.qihoopay.insdk.activity;

import android.app.Activity;

/**
 * Stand-in for the 360 pay SDK's pay screen, which can't be had here: the activity the store
 * front's pay intent names. It shows nothing.
 */
public class ContainerActivity extends Activity {
}
