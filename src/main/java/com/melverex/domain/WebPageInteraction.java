/*
 * Declares an empty class with no fields or behaviour of its own.
 */
package com.melverex.domain;

public class WebPageInteraction  {
}
