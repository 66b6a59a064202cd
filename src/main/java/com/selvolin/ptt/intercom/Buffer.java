/*
 * A single chunk of audio, or a done marker that stops the sender.
 */
package com.selvolin.ptt.intercom;

class Buffer {
    int count;
    byte[] data = new byte[8192];
    boolean done = false;
}
