package ru.yandex.searchlib.search.applications;

/**
 * The search source of installed applications, registered with SearchProviders at start-up; the search screen that
 * queries it is not part of this tree.
 */
public class ApplicationsSearchProvider {
}
