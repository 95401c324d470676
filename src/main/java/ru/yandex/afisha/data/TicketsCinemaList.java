/*
 * A plain ArrayList of TicketsCinema items with no added behaviour.
 */
package ru.yandex.afisha.data;

import java.util.ArrayList;

public class TicketsCinemaList extends ArrayList<TicketsCinema> {
}
