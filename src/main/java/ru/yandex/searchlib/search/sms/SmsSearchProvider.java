package ru.yandex.searchlib.search.sms;

/**
 * The search source of text messages, registered with SearchProviders at start-up; the search screen that
 * queries it is not part of this tree.
 */
public class SmsSearchProvider {
}
