package com.obdaria.gui;

/**
 * Declares a package-private class with no fields or methods.
 */
class Lock {
}
