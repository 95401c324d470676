/*
 * Stand-in for the search bar library's search screen, which can't be had here: an empty activity
 * that a tap on the notification opens.
 */
package ru.yandex.searchlib;

import android.app.Activity;

public class MainActivity extends Activity {
}
