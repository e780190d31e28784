/*
 * An empty public class with no fields or methods.
 */
package com.fentabex.ringemail.ui.laac;

public class StaticObjects {
}
