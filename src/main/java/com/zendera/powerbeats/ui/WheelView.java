/*
 * An empty class with no fields or methods.
 */
package com.zendera.powerbeats.ui;

public class WheelView {
}
