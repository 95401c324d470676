package ru.yandex.searchlib.search.browser;

/**
 * The search source of browser history and bookmarks, registered with SearchProviders at start-up; the search screen that
 * queries it is not part of this tree.
 */
public class BrowserSearchProvider {
}
