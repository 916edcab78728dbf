/*
 * Declares a class with no members that extends only Object.
 */
package com.mibenor.NoiseReduction;

public class CircleNoiseReductionActivity {
}
