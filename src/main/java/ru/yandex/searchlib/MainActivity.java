package ru.yandex.searchlib;

import android.app.Activity;

/**
 * The search screen that a tap on the notification opens; its search UI is not part of this tree.
 */
public class MainActivity extends Activity {
}
