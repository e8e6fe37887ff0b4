/*
 * An empty abstract class with no members or behaviour of its own.
 */
package com.pridedex.voicerecorder.ui.views;

public abstract class ViewBase {
}
