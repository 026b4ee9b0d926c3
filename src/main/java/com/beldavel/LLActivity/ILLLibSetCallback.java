/*
 * Callback contract with two overloads: one delivers a status code with a message, the other a
 * single string value.
 */
package com.beldavel.LLActivity;

/**
 * Callback that the game engine implements and hands to the bridges.
 */
public interface ILLLibSetCallback {
    void OnCallback(int status, String message);

    void OnCallback(String value);
}
