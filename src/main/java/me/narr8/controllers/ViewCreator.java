/*
 * Adds no members; only inherits ControllerSingleton's conversion helpers and shared instance.
 */
package me.narr8.controllers;

public class ViewCreator extends ControllerSingleton {
}
