/*
 * Checked exception with no fields or messages of its own.
 */
package com.ys;

public class NotFoundException extends Exception {
}
