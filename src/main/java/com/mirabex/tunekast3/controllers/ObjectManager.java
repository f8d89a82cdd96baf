/*
 * Carries only a nested interface; implementers expose a numeric name through getName and nothing
 * else is required of them.
 */
package com.mirabex.tunekast3.controllers;

/**
 * Holds the interface of objects managed by name.
 */
public class ObjectManager {

    /**
     * An object known by a numeric name.
     */
    public interface ManagedObject {
        int getName();
    }
}
