package tow.utils;

/**
 * Adapter for the "of the day" list. FeaturedOfTheDay keeps a field of this type, but nothing
 * creates one or calls it yet.
 */
public class LnwOfThedayAdapter {
}
