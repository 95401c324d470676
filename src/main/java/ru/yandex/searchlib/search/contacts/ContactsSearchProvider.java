package ru.yandex.searchlib.search.contacts;

/**
 * The search source of contacts, registered with SearchProviders at start-up; the search screen that
 * queries it is not part of this tree.
 */
public class ContactsSearchProvider {
}
