/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorvotor.trial.login;

public class LoginPlaceholder {
}
