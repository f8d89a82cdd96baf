package com.mirabex.tunekast3.modules;

/**
 * Injected into screens for testing; holds nothing.
 */
public class TestingHelper {
}
