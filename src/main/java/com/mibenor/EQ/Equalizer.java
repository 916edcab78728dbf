/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.mibenor.EQ;

public class Equalizer {
}
