/*
 * Single-method callback through which an implementation receives each event as an int.
 */
package com.input.core.event;

/**
 * Receives a key code, or Integer.MIN_VALUE as UiDraw's countdown tick.
 */
public interface KeyListener {
   void handleKey(int key);
}
