/*
 * Plain stand-in for the User Messaging Platform's form error. Nothing in this stand-in fails
 * (no server, no form), so none is ever made; the type is here for the listeners.
 */
package com.google.android.ump;

public final class FormError {

    private FormError() {
    }
}
