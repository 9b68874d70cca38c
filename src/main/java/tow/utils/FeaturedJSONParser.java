package tow.utils;

/**
 * Parser for the featured lists. FeaturedList keeps a field of this type, but nothing creates one
 * or calls it yet.
 */
public class FeaturedJSONParser {
}
