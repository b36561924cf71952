/*
 * An empty public class that declares no fields, constructors or methods.
 */
package com.evnovio.fdoctor.util;

public class DateComparator {
}
