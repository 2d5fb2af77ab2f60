/*
 * Declares a type whose only member is an empty no-argument constructor.
 */
package com.melverex.domain;

public class InteractiveElement {

    public InteractiveElement() {
    }

}
