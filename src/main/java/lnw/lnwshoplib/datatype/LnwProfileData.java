/*
 * Declares an empty class with no fields or methods of its own.
 */
package lnw.lnwshoplib.datatype;

public class LnwProfileData
{
}
