/*
 * Stand-in for the search bar library's search source of installed applications, which can't be had here:
 * an empty class that the application registers with SearchProviders at start-up.
 */
package ru.yandex.searchlib.search.applications;

public class ApplicationsSearchProvider {
}
